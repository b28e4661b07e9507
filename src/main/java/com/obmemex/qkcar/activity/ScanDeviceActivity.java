package com.obmemex.qkcar.activity;

import com.obmemex.base.BaseActivity;

public class ScanDeviceActivity extends BaseActivity {
}
