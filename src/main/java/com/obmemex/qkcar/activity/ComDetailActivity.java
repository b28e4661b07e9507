package com.obmemex.qkcar.activity;

import com.obmemex.base.BaseActivity;

public class ComDetailActivity extends BaseActivity {
}
