/*
 * Holds an integer constant of the same type as UserStory.key.
 */
package com.norvofen.arabits.base.auth.model

object UserStoryKey {
    const val AccessCode = 1
}
