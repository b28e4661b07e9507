package com.obmemex.qkcar.activity;

import com.obmemex.base.BaseActivity;

public class QKActiDelActivity extends BaseActivity {
}
