/*
 * Pairs an integer key (UserStoryKey defines AccessCode) with a replaceable string-to-string map.
 */
package com.norvofen.arabits.base.auth.model

import java.util.HashMap

class UserStory(
    val key: Int,
    var values: HashMap<String, String>
)
