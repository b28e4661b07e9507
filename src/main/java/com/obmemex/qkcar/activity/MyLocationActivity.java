package com.obmemex.qkcar.activity;

import com.obmemex.base.BaseActivity;

public class MyLocationActivity extends BaseActivity {
}
