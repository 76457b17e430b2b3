/*
 * Stop condition: reports true once the activity's casting flag clears.
 */
package com.pridazo.demo

/** 投屏已停止时返回 true。 */
class CastingCheck(private val activity: PairingDemoActivity) : () -> Boolean {
    override fun invoke(): Boolean = !activity.casting
}
