package com.google.firebase.ktx

/** Stand-in for firebase-common-ktx (`Firebase`), whose 2020 versions (19.x) are not served here. */
object Firebase
