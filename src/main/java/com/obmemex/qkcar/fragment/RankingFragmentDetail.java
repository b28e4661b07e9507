package com.obmemex.qkcar.fragment;

import com.obmemex.base.BaseFragment;

public class RankingFragmentDetail extends BaseFragment {
    public RankingFragmentDetail newInstance(String type, String userId) {
        return this;
    }
}
