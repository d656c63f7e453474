/*
 * String constants naming the two billing periods, monthly and annual.
 */
package unnamed

object BillingPeriod {
    const val MONTHLY_PERIOD = "MONTHLY"
    const val ANNUALLY_PERIOD = "ANNUALLY"
}
