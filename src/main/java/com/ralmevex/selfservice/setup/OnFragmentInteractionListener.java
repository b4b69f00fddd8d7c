/*
 * Callbacks a host implements so setup steps can get, set and report verifying a DsUser.
 */
package com.ralmevex.selfservice.setup;

import com.ralmevex.selfservice.ds.DsUser;

public interface OnFragmentInteractionListener
{
    DsUser onGetUser();
    void onSetUser(DsUser dsUser);

    void onUserVerified(DsUser dsUser);
    void onUserIsVerified(DsUser dsUser);
}
