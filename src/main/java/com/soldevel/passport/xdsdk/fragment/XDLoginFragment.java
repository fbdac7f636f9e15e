package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.Fragment;
import android.widget.Button;

// TODO(issue 4, screens)
public class XDLoginFragment extends Fragment {
    Button btnSubmit;
}
