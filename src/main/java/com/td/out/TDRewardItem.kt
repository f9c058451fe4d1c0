/*
 * Holds a reward's name and amount, both kept as strings.
 */
package com.td.out

data class TDRewardItem(
    val itemName: String,
    val itemNumber: String
)
