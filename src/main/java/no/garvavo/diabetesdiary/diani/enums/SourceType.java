/*
 * Lists where a record came from. The constants have no explicit numbers, so their ordinals follow
 * this order.
 */
package no.garvavo.diabetesdiary.diani.enums;

public enum SourceType {
    UNKNOWN,
    DIABETESDAGBOKA,
    SMARTWATCH,
    DEVICE,
    PHONESENSOR,
    EXTERNALDATASOURCE,
    SERVER;
}
