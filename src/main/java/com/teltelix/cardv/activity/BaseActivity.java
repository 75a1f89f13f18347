package com.teltelix.cardv.activity;

/**
 * The screens' base under the name they extend: everything it does is BaseAppActivity's.
 */
public class BaseActivity extends BaseAppActivity {
}
