/*
 * Lets a fragment ask its host to switch to the next fragment.
 */
package no.garvavo.diabetesdiary.diani.ui.startup;

import androidx.fragment.app.Fragment;

interface OnFragmentInteractionListener {

    void showNextFragment(Fragment fragment);
}
