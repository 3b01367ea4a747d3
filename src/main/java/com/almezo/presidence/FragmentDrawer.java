package com.almezo.presidence;

import android.support.v4.app.Fragment;

/**
 * The navigation drawer's type. The screens hold a field of it and call nothing on it.
 */
public class FragmentDrawer extends Fragment {
}
