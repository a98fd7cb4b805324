/*
 * Lists the app's storage folders, each given as a StorageDir that names new files inside it.
 */
package com.solrafen.norranex.storage;

/**
 * The folders the app keeps its files in.
 */
public interface AppStorage {

    StorageDir root();

    StorageDir codes();

    StorageDir thumbnails();

    StorageDir reports();

    StorageDir pictures();

    StorageDir photos();

    StorageDir downloads();

    StorageDir media();
}
