// Stand-in for the Tencent Beacon upload SDK's network adapter base (outside code that cannot be
// had): the SDK hands its uploads to an adapter of this kind.
package com.tencent.beacon.base.net.adapter;

import com.tencent.beacon.base.net.BResponse;
import com.tencent.beacon.base.net.call.Callback;
import com.tencent.beacon.base.net.call.JceRequestEntity;
import com.tencent.beacon.base.net.call.e_2;

public abstract class AbstractNetAdapter {
    public abstract void request(JceRequestEntity entity, Callback<byte[]> callback);

    public abstract void request(e_2 entity, Callback<BResponse> callback);
}
