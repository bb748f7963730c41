// Stand-in for the Tencent Beacon upload SDK's request callback (outside code that cannot be had).
package com.tencent.beacon.base.net.call;

import com.tencent.beacon.base.net.d_2;

public interface Callback<T> {
    void onResponse(T response);

    void onFailure(d_2 failure);
}
