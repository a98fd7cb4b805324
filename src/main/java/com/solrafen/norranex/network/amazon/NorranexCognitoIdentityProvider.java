/*
 * Supplies Cognito identity ids and tokens issued by the app's own backend. When the credentials
 * provider asks for a refresh, it fetches a fresh identity through AmazonConfigurationProvider and
 * stores it in the base class state for the SDK to read.
 */
package com.solrafen.norranex.network.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;

import timber.log.Timber;

class NorranexCognitoIdentityProvider extends AWSAbstractCognitoIdentityProvider {

    private final AmazonConfigurationProvider configurationProvider;

    NorranexCognitoIdentityProvider(AmazonConfigurationProvider configurationProvider) {
        // Account id and identity pool id are passed as null, and the region is fixed to
        // US_EAST_1.
        super(null, null, Regions.US_EAST_1);
        this.configurationProvider = configurationProvider;
    }

    @Override
    public String refresh() {
        Timber.d("refresh()");

        // The logins map carries the device id under the provider name "Norranex".
        loginsMap.put(getProviderName(), configurationProvider.getDeviceId());

        String identityId = "";
        String token = "";
        try {
            AmazonConfigurationProvider.Identity identity = configurationProvider.getIdentity();
            identityId = identity.identityId;
            token = identity.token;
            Timber.d("refresh() " + identityId);
        } catch (Exception e) {
            Timber.d(e, "on getAmazonToken");
            throw new AmazonClientException("Unable to get identity", e);
        }

        // The identity id and token must be stored before returning, because the credentials
        // provider reads them from this object after refresh.
        setIdentityId(identityId);
        setToken(token);
        update(identityId, token);

        return token;
    }

    public String getProviderName() {
        return "Norranex";
    }

}
