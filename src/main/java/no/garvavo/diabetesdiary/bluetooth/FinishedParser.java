package no.garvavo.diabetesdiary.bluetooth;

/**
 * Last parser of the chain: holds the finished package and reads nothing more.
 */
class FinishedParser implements PolymapParser.InternalParser {
	private final ParserResult mDataPackage;

	public FinishedParser(ParserResult dataPackage) {
		mDataPackage = dataPackage;
	}

	@Override
	public boolean parse(ParserDataStorage mDataStorage) {
		return false;
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public PolymapParser.InternalParser getNextParser() {
		return this;
	}

	@Override
	public boolean isLastParser() {
		return true;
	}

	@Override
	public ParserResult getParsedPackage() {
		return mDataPackage;
	}
}
