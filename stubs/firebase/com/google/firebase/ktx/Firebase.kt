// Stand-in for Firebase's KTX entry point, which no registry here serves: the receiver of the
// app's `Firebase.remoteConfig` call.
package com.google.firebase.ktx

object Firebase
