/*
 * Turns numbers into display strings: values of 10000 or more are shown in units of 10000 with one
 * decimal and a W suffix, and numeric strings are shown with two decimals.
 */
package com.zentaro.jlb.app.util

object NumberFormatUtil {

    fun formatNumber(number: Int): String {
        if (number < 10000) {
            return number.toString()
        } else {
            // For example, 12345 becomes 1.2345, which prints as "1.2W". Negative numbers always
            // take the plain branch above.
            val num = number / 10000.0
            return String.format("%.1fW", num)
        }
    }

    fun formatToTwoDecimals(input: String): String {
        return try {
            // Text that cannot be parsed, including an empty string, falls through to "0.00".
            val value = input.toDouble()
            String.format("%.2f", value)
        } catch (e: NumberFormatException) {
            "0.00" // 输入无效时返回默认值
        }
    }
}
