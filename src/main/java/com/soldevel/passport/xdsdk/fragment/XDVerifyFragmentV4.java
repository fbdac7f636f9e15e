package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.Fragment;

// TODO(issue 4, screens)
public class XDVerifyFragmentV4 extends Fragment {
}
