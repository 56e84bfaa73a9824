package jp.co.teltetia.billing;

/**
 * The store's answers, read from the numbers it sends.
 */
public class Consts {

	/** What the store reports for an item. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/** The store's answer to a request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
