// Stand-in for the ManLing sign-in module's login listener (outside code that can't be had).
package com.manling.account;

import java.util.HashMap;

public interface HWOnLoginListener {

    void onSuccess(HashMap map);

    void onFailure(HashMap map);

    void onPaySuccess();
}
