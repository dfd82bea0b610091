/*
 * Three exclusive modes; declaration order fixes ordinals LOCKED=0, PRIMARY=1, GUEST=2.
 */
package org.evvato.sync.data.repository

enum class AppMode {
    LOCKED,
    PRIMARY,
    GUEST
}
