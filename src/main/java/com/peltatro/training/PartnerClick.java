/*
 * Callback passed to the partner list adapter, receiving the selected Partner.
 */
package com.peltatro.training;

public interface PartnerClick {

    void partnerSelected(Partner pt);
}
