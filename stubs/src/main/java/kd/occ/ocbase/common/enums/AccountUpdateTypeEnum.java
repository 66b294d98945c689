/*
 * Base-library replacement (kd.occ.ocbase): how an account record changes an account.
 */
package kd.occ.ocbase.common.enums;

public enum AccountUpdateTypeEnum {
    occupyAmount, occupyAmountRelease, useAmount, useAmountRelease;
}
