package com.melredor;

/**
 * The real-name verification screen that the SDK's real-name prompt opens.
 */
public class RealNameActivity extends MLBaseActivity {
}
