/*
 * Pairs a course id with a thumbnail string, compared by reference.
 */
package com.norvofen.arabits.dashboard.model

class CourseThumbnail(
    val id: String,
    val thumbnail: String,
)
