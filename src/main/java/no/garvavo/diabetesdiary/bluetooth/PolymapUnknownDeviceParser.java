/*
 * Stands in for any device type without its own format: it discards every byte and finishes once
 * the storage's total equals the header-derived byte count, leaving the package with no records.
 * It returns true only when it consumed something, so the driver stops once the buffer is empty.
 */
package no.garvavo.diabetesdiary.bluetooth;

class PolymapUnknownDeviceParser implements PolymapParser.InternalParser {
	private ParserResult mDataPackage;
	private int mBytesToRead;
	private boolean mFinished;
	
	public PolymapUnknownDeviceParser(ParserResult mDataPackage, int mBytesToRead) {
		this.mDataPackage = mDataPackage;
		this.mDataPackage.deviceName = PolymapParser.Devices.UNKNOWN;
		this.mBytesToRead = mBytesToRead;
	}

	@Override
	public boolean parse(ParserDataStorage mDataStorage) {
		boolean result = (mDataStorage.length() > 0);
		mDataStorage.consume(mDataStorage.length());
		if (mDataStorage.totalBytes() == mBytesToRead) {
			mFinished = true;
		}
		return result;
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public PolymapParser.InternalParser getNextParser() {
		return new FinishedParser(mDataPackage);
	}

	@Override
	public boolean isLastParser() {
		return false;
	}

	@Override
	public ParserResult getParsedPackage() {
		return mDataPackage;
	}

}
