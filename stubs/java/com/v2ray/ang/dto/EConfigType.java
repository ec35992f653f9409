// Stand-in for the v2ray app's server type: a full JSON config (CUSTOM) or a vless/trojan link.
package com.v2ray.ang.dto;

public enum EConfigType {
    CUSTOM,
    VLESS,
    TROJAN
}
