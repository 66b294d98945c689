/*
 * Base-library replacement (kd.occ.ocbase): what a row's price is fetched by.
 */
package kd.occ.ocbase.common.constants;

public class PriceFetchParam {
}
