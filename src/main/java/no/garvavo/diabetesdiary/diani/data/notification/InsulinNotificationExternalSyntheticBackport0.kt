/*
 * Declares an empty class with no members or behaviour.
 */
package no.garvavo.diabetesdiary.diani.data.notification

class InsulinNotificationExternalSyntheticBackport0
