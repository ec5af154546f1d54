/*
 * Holds one glucose trend as end, value, deriv and length, together with sync metadata: a
 * last-modified time and a server key. Only the four numbers take part in equality and hashing.
 */
package no.garvavo.diabetesdiary.diastat;

public class Trend {

    public double end;
    public double value;
    public double deriv;
    public double length;
    
    private int mLastModified;
    private String mServerKey;
    
	public Trend(double end, double value, double deriv, double length) {
		super();
		this.end = end;
		this.value = value;
		this.deriv = deriv;
		this.length = length;
	}

	public int getLastModified() {
		return mLastModified;
	}

	public void setLastModified(int lastModified) {
		this.mLastModified = lastModified;
	}

	public String getServerKey() {
		return mServerKey;
	}

	/**
	 * Returns this so the key can be set in a chained call.
	 */
	public Trend setServerKey(String serverKey) {
		this.mServerKey = serverKey;
		return this;
	}
	
	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Trend)) {
			return false;
		}

		Trend trend = (Trend) o;

		// Uses exact double comparison, so 0.0 equals -0.0 and NaN is never equal.
		return end == trend.end
				&& value == trend.value
				&& deriv == trend.deriv
				&& length == trend.length;
	}	
	
	@Override
	public final int hashCode() {
		int result = 17;
		// Adding 0.0 turns -0.0 into 0.0, so values that equals treats as equal also hash equally.
		long endlong = Double.doubleToLongBits(end + 0.0);
		result = 31 * result + (int) (endlong ^ (endlong >>> 32));		
		long valuelong = Double.doubleToLongBits(value + 0.0);
		result = 31 * result + (int) (valuelong ^ (valuelong >>> 32));
		long derivlong = Double.doubleToLongBits(deriv + 0.0);
		result = 31 * result + (int) (derivlong ^ (derivlong >>> 32));
		long lengthlong = Double.doubleToLongBits(length + 0.0);
		result = 31 * result + (int) (lengthlong ^ (lengthlong >>> 32));
		return result;
	}	
}
