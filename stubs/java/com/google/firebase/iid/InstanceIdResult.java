// Stand-in for Firebase instance id (not served here): the id and push token of this app install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
