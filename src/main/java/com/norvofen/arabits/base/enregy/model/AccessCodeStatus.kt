/*
 * Lists the four states an access code can be in: valid, not valid, used or expired.
 */
package com.norvofen.arabits.base.enregy.model

enum class AccessCodeStatus {
    VALID,
    NOTVALID,
    USED,
    EXPIRED
}
