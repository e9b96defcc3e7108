/*
 * Callback that receives a claimed coupon; errors come through the inherited error method.
 */
package com.telnetro.brinemex.toolkit.interfaces;

import com.telnetro.brinemex.toolkit.models.BOXCoupon;

public interface OnWebserviceCouponListener extends OnWebserviceListener {
    abstract public void onWebServiceCouponClaimed(BOXCoupon coupon);
}
