/*
 * Lists brand choices, each with a stored integer code and a string resource for its display
 * title, and converts a code back to its entry.
 */
package no.garvavo.diabetesdiary.diani.data.notification

import androidx.annotation.StringRes
import kotlin.jvm.JvmStatic
import no.garvavo.diabetesdiary.R

/**
 * Codes run from -1 to 38 in declaration order with no repeats, so each code maps to exactly one
 * entry; NOT_SELECTED (-1) and OTHER (0) are placeholders rather than named brands.
 */
enum class InsulinBrand(val value: Int, @StringRes val title: Int) {
    NOT_SELECTED(-1, R.string.insulin_null_placeholder),
    OTHER(0, R.string.insulin_other),
    ABASAGLAR(1, R.string.insulin_abasaglar),
    ACTRAPHANE31(2, R.string.insulin_actraphane_31),
    APIDRA(3, R.string.insulin_apidra),
    Bydureon(4, R.string.insulin_bydureon),
    BYETTA(5, R.string.insulin_byetta),
    FIASP(6, R.string.insulin_fiasp),
    HUMALOG(7, R.string.insulin_humalog),
    HUMALOGMIX26(8, R.string.insulin_humalog_mix_26),
    HUMULINM33071CARTRIDGE(9, R.string.insulin_humulin_M_4),
    HUMULINNCARTRIDGE(10, R.string.insulin_humulin_N),
    INSULATARD(11, R.string.insulin_insulatard),
    INSULINASPARTSANOFI(12, R.string.insulin_aspart_sanofi),
    INSULINLISPROSANOFI(13, R.string.insulin_lispro_sanofi),
    INSUMANBASAL(14, R.string.insulin_insuman_basal),
    INSUMANCOMB16(15, R.string.insulin_insuman_comb_16),
    INSUMANCOMB26(16, R.string.insulin_insuman_comb_26),
    INSUMANCOMB31(17, R.string.insulin_onsuman_comb_31),
    INSUMANCOMB51(18, R.string.insulin_insuman_comb_51),
    INSUMANINFUSAT(19, R.string.insulin_insuman_infusat),
    LANTUS(20, R.string.insulin_lantus),
    LEVEMIRFLEXPEN(21, R.string.insulin_levemir_flexpen),
    LIPROLOG(22, R.string.insulin_liprolog),
    LYUMJEV(23, R.string.insulin_lyumjev),
    LYXUMIA(24, R.string.insulin_lyxumia),
    MIXTARD31(25, R.string.insulin_mixtard_31),
    NOVOMIX31FLEXPEN(26, R.string.insulin_novomix_31_flexpen),
    NOVORAPIDFLEXPEN(27, R.string.insulin_novorapid_flexpen),
    OZEMPIC(28, R.string.insulin_ozempic),
    PROTAPHANE(29, R.string.insulin_protaphane),
    RYZODEG(30, R.string.insulin_ryzodeg),
    SAXENDA(31, R.string.insulin_saxenda),
    SEMGLEE(32, R.string.insulin_semglee),
    SULIQUA(33, R.string.insulin_suliqua),
    TOUJEO(34, R.string.insulin_toujeo),
    TRESIBA(35, R.string.insulin_tresiba),
    TRULICITY(36, R.string.insulin_trulicity),
    VICTOZA(37, R.string.insulin_victoza),
    XULTOPHY(38, R.string.insulin_xultophy);

    companion object {
        /**
         * Exposed as a static method so Java callers can call it on the class.
         */
        @JvmStatic
        fun getBrandByValue(value: Int): InsulinBrand {
            // Scans values() in a linear pass; first throws NoSuchElementException when no entry
            // matches. For example, 6 returns FIASP, -1 returns NOT_SELECTED, and 39 throws.
            return values().first {
                it.value == value
            }
        }
    }
}
