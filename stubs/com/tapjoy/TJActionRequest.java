/*
 * Stand-in for the Tapjoy SDK's TJActionRequest, for builds and tests without the real SDK: a type
 * only (purchase and reward requests are never made by the stand-in).
 */
package com.tapjoy;

public interface TJActionRequest {
}
