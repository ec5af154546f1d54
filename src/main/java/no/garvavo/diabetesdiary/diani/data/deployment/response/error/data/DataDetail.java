/*
 * Has no fields, so it captures no content of the DataDetail element that DataFault maps to it.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.data;

public class DataDetail {

}
