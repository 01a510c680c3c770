/*
 * A per-skill score against a total, listed in BitProgressResponse's skills; marked Serializable.
 */
package com.norvofen.arabits.activities.model.result

import java.io.Serializable

data class Skill(
    val skillCode: String,
    val skillName: String,
    val score: Int,
    val total: Int
) : Serializable
