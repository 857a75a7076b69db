package unnamed;

/**
 * Stands in for the operator's billing service, which can't be had: every fee goes unpaid.
 * Only a test may set paid, from code in this package.
 */
class Billing {
    static boolean paid = false;

    static boolean pay(int fee) {
        return paid;
    }
}
