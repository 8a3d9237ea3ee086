/*
 * Adds nothing to the support Fragment; subclasses inherit it unchanged.
 */
package cn.fenrizo.tonganfangdong.backFlow;

import android.support.v4.app.Fragment;

public class BaseBackFlowFragment extends Fragment {
}
