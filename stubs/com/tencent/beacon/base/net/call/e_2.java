// Stand-in for the Tencent Beacon upload SDK's plain HTTP request (outside code that cannot be
// had): the second request kind a net adapter takes. BeaconHttpAdapter ignores it and nothing here
// makes one, so it has no members.
package com.tencent.beacon.base.net.call;

public class e_2 {
}
