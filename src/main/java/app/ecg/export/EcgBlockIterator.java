/*
 * Turns a recorded ECG dongle research into fixed-size blocks for a BlockSource consumer. The
 * constructor reads the header of the recording's archive to decide how many leads to output and
 * how many samples each block holds. createBlock builds one header per lead plus a trailing tag
 * header. Each next call pulls raw DataChunks from the dongle reader and packs them into one
 * block. createBlock must run before next, because next reads currentBlock, and blockIndex counts
 * the returned blocks to set each tag's time offset.
 */
package app.ecg.export;

import android.content.Context;

import dongle.api.Band;

import dongle.ecg.DataChunk;
import dongle.ecg.Lead;

import format.BlockSource;
import format.LeadHeader;
import format.RecordInfo;
import format.SignalData;
import format.SignalHeader;
import format.SignalType;
import format.SourceInfo;
import format.TagData;
import format.TagHeader;

import java.util.Iterator;

import app.renneza.zip.RecordHeader;
import app.renneza.zip.RecordReader;

import app.ecg.RecordingSession;

import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.UserInfo2;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;

public class EcgBlockIterator implements BlockSource {
	final ResearchEcgDongle dongle;
	final SourceInfo sourceInfo;
	private final Iterator sourceIterator;
	private final int blockSampleCount;
	
	final RecordHeader reader;
	final RecordingSession recording;
	
	protected final int channelCount;
	/**
	 * Samples per lead in one DataChunk; next moves its write offset forward by this much for each
	 * chunk.
	 */
	final int stride;
	/**
	 * Scratch array shared by every computed lead; fillDoubles refills it before each scaleInto,
	 * so the order of those calls in next matters.
	 */
	final double buffer[];
	private int blockIndex;
	private SignalHeader currentBlock;
	private final int samplesPerBlock;
	private final long totalSamples;
	final RecordInfo headerBuilder = new RecordInfo();
	/**
	 * Set only by the owner constructor; when it is null the tag string leaves out weight and
	 * height.
	 */
	private UserInfo2 patient;

	public EcgBlockIterator(ResearchEcgDongle dongle, Context context,
			UserInfo2 owner) {
		this(dongle, context, new SourceInfo(null, owner));
		// Assigned after this(...) returns, so initHeader runs while patient is still null;
		// buildTagString runs only later, from createBlock and next.
		this.patient = owner;
	}

	public EcgBlockIterator(ResearchEcgDongle dongle, Context context,
			SourceInfo sourceInfo) {
		this.dongle = dongle;
		this.sourceInfo = sourceInfo;
		
		this.recording = dongle.getResearchConfig();
		// Only the first file of the dongle is read for header data; it must be a LanlavikFile or
		// the cast throws ClassCastException.
		this.reader = new RecordReader(((LanlavikFile) dongle.getFiles().get(0)).getPath()).getHeader();
		this.sourceIterator = dongle.createReader();
		
		this.blockSampleCount = reader.getSamplesPerFrame(0) * recording.getChannels()[0].bufSize;
		this.totalSamples = reader.getTotalSamples();
		// Maps the stored channel count to an output lead count and block size. 2 stored channels
		// become 6 leads, 4 of them computed from the first two; 4 become 8 and 8 become 12, with
		// stored channels from index 2 onward filling leads 6 and up.
		switch (reader.getChannelCount()) {
		case 1: channelCount = 1; samplesPerBlock = 10000; break;
		case 2: channelCount = 6; samplesPerBlock = 5000; break;
		case 3: channelCount = 3; samplesPerBlock = 10000; break;
		case 4: channelCount = 8; samplesPerBlock = 3000; break;
		case 8: channelCount = 12; samplesPerBlock = 2000; break;
		default: throw new UnsupportedOperationException("not implemented for number of channels: " + reader.getChannelCount());
		}
		this.stride = recording.getChannel(0).bufSize;
		this.buffer = new double[stride];
		
		initHeader();
	}

	void initHeader() {
		headerBuilder.setStartTime(dongle.getStartTime());
		headerBuilder.setDeviceName(recording.getDevice().getName());
	}

	
	@Override
	public SignalHeader createBlock() {
		currentBlock = new SignalHeader();
		
		currentBlock.setSource(sourceInfo);
		currentBlock.setRecordInfo(headerBuilder);

		// One slot per lead plus a final slot for the tag header.
		LeadHeader heads[] = new LeadHeader[channelCount + 1];

		switch (channelCount) {
		case 1: {
			heads[0] = createLeadHeader(recording.getChannels()[0]);
			break;
		}
		case 3: {
			for (int chan = 0; chan < 3; chan++)
				heads[chan] = createLeadHeader(recording.getChannels()[chan]);
			break;
		}
		case 6: {
			fillHeaderLeads(heads);
			break;
		}
		case 8: {
			fillHeaderLeads(heads);
			// Stored channel chan - 4 fills lead chan, so channel 2 becomes lead 6 and channel 3
			// becomes lead 7.
			for (int chan = 6; chan < 8; chan++)
				heads[chan] = createLeadHeader(recording.getChannels()[chan - 4]);
			break;
		}
		case 12: {
			fillHeaderLeads(heads);
			for (int chan = 6; chan < 12; chan++)
				heads[chan] = createLeadHeader(recording.getChannels()[chan - 4]);
			break;
		}
		default:
			throw new UnsupportedOperationException("not implemented for number of channels: " + channelCount);
		}
		
		// With samplesPerBlock 5000 and a period of 4 this gives 5000 * 4 / 1000 = 20; the product
		// is taken in int before dividing.
		final int numSamples = samplesPerBlock * recording.getChannel(0).getPeriod() / 1000;
		currentBlock.setBlockLength((long) numSamples);
		heads[channelCount] = new TagHeader(buildTagString(), (long) numSamples);
		
		currentBlock.setLeadHeaders(heads);
		
		// A record holds samplesPerBlock samples of each lead; numSamples is its duration in ms.
		final int numberOfBlocks0 = (int)(totalSamples / samplesPerBlock);
		// Rounds up: totalSamples 25000 with 10000 per block gives 2 full blocks plus a remainder,
		// so 3.
		final int numberOfBlocks = numberOfBlocks0 * samplesPerBlock != totalSamples
				? numberOfBlocks0 + 1 : numberOfBlocks0;
		currentBlock.setBlockCount(numberOfBlocks);
		
		return currentBlock;
	}

	/**
	 * Fills leads 0 to 5 from stored channels 0 and 1. Computed leads 0, 3, 4 and 5 get ranges
	 * derived from those channels' offsets and limits, using the same divisors 2 and 1.5 that next
	 * applies to those leads.
	 */
	private void fillHeaderLeads(LeadHeader[] heads) {
		heads[1] = createLeadHeader(recording.getChannels()[0]);
		heads[2] = createLeadHeader(recording.getChannels()[1]);
		heads[0] = createLeadHeader(recording.getChannels()[0]);
		heads[0].setLabel(Lead.I.name());
		for (int i = 3; i < 6; i++) {
			heads[i] = createLeadHeader(recording.getChannels()[0]);
			heads[i].setLabel(Lead.values()[i].name());
		}
		
		// ranges of the derived leads are computed from channels 0 and 1
		Band channel0 = recording.getChannels()[0];
		int offset0 = channel0.getMinOffset();
		int limit0 = channel0.getSampleLimit();
		Band channel1 = recording.getChannels()[1];
		int offset1 = channel1.getMinOffset();
		int limit1 = channel1.getSampleLimit();
		// With offsets -100 and -200 and limits 100 and 200, lead 0 gets (-100 - 200) / 2 = -150
		// and (100 - (-200)) / 2 = 150.
		heads[0].setMinOffset((offset0 - limit1) / 2);
		heads[0].setSampleLimit((limit0	- offset1) / 2);
		heads[1].setMinOffset(offset0);
		heads[1].setSampleLimit(limit0);
		heads[2].setMinOffset(offset1);
		heads[2].setSampleLimit(limit1);
		// With the same inputs, lead 3 gets (-200 / 2 - 100) / 1.5 = -133.3, which becomes -133
		// when the cast truncates toward zero.
		heads[3].setMinOffset((int)(((double)offset1/2 - limit0) / 1.5));
		heads[3].setSampleLimit((int)(((double)limit1/2 - offset0) / 1.5));
		heads[4].setMinOffset((int)(((double)offset0/2 - limit1) / 1.5));
		heads[4].setSampleLimit((int)(((double)limit0/2 - offset1) / 1.5));
		heads[5].setMinOffset((offset0 + offset1) / 2);
		heads[5].setSampleLimit((limit0 + limit1) / 2);
	}

	/**
	 * Copies the label, levels and range from the band. Every lead gets samplesPerBlock samples
	 * per block, and it gets a filter description only when a filter exists and is enabled.
	 */
	LeadHeader createLeadHeader(Band channel) {
		final LeadHeader leadHead = new LeadHeader();
		leadHead.setSignalType(SignalType.ECG);
		leadHead.setLabel(channel.getBandInfo().name());

		leadHead.setMaxLevel(channel.getMaxLevel());
		leadHead.setMinLevel(channel.getMinLevel());
		leadHead.setUnits("mV");
		leadHead.setSampleLimit(channel.getSampleLimit());
		leadHead.setMinOffset(channel.getMinOffset());

		leadHead.setBlockSamples(samplesPerBlock);
		if (recording.getFilter() != null && recording.getFilter().isFilteringEnabled()) {
			leadHead.setFilterDescription(recording.getFilter().describeEn());
		}
		return leadHead;
	}
	
	/**
	 * Builds semicolon-separated key:value pairs; without a patient the result is
	 * T:ECG;DEV:<name>;SN:<id>;SV:1.44-se (pointCheckupTags).
	 */
	private String buildTagString() {
		StringBuilder tagBuilder = new StringBuilder();
		tagBuilder.append("T:ECG");
		if (patient != null) {
			tagBuilder.append(";W:").append(patient.getScale());
			tagBuilder.append(";H:").append(patient.getHeight());
		}
		tagBuilder.append(";DEV:").append(recording.getDevice().getName()).append(";SN:").append(recording.getDeviceId());
		tagBuilder.append(";SV:").append("1.44-se").append(" (pointCheckupTags)");
		return tagBuilder.toString();
	}


	@Override
	public int getSamplesPerBlock(int blockIndex) {
		return samplesPerBlock;
	}

	@Override
	public int getChannelCount() {
		return channelCount;
	}

	@Override
	public boolean hasNext() {
		return sourceIterator.hasNext();
	}

	@Override
	public SignalData[] next() {
		// Java fills this with zeros, so samples left unwritten when the source runs out stay 0.
		int signalData[][] = new int[channelCount][samplesPerBlock];
		final double coeff = recording.getChannel(0).getCoefficient();
		
		// Each DataChunk supplies stride samples per lead. The loop stops at samplesPerBlock or
		// when the reader is exhausted, so the last block can be only partly filled.
		// samplesPerBlock must be a multiple of stride for the copies to fit each row.
		for (int offset = 0; offset < samplesPerBlock; offset += stride) {
			if (!sourceIterator.hasNext())
				break;
			DataChunk sessionBlock = (DataChunk) sourceIterator.next();
			int[][] intSignal = sessionBlock.getSamples();
			switch (channelCount) {
			case 6:
			case 8:
			case 12:
			{
				// lead I and the augmented leads are computed and rescaled to raw units
				sessionBlock.fillDoubles(Lead.I, stride, buffer);
				scaleInto(buffer, 2 * coeff, signalData[0], offset);
				
				System.arraycopy(intSignal[0], 0, signalData[1], offset, stride);
				System.arraycopy(intSignal[1], 0, signalData[2], offset, stride);
				
				sessionBlock.fillDoubles(Lead.aVR, stride, buffer);
				scaleInto(buffer, 1.5 * coeff, signalData[3], offset);
				sessionBlock.fillDoubles(Lead.aVL, stride, buffer);
				scaleInto(buffer, 1.5 * coeff, signalData[4], offset);
				sessionBlock.fillDoubles(Lead.aVF, stride, buffer);
				scaleInto(buffer, coeff, signalData[5], offset);

				// Stored channels 2 and up are copied unchanged into leads 6 and up.
				for (int i = 6; i < channelCount; i++)
					System.arraycopy(intSignal[i-4], 0, signalData[i], offset, stride);

				break;
			}
			case 3:
			{
				System.arraycopy(intSignal[0], 0, signalData[0], offset, stride);
				System.arraycopy(intSignal[1], 0, signalData[1], offset, stride);
				System.arraycopy(intSignal[2], 0, signalData[2], offset, stride);
				break; 
			}
			case 2:
			{
				System.arraycopy(intSignal[0], 0, signalData[0], offset, stride);
				System.arraycopy(intSignal[1], 0, signalData[1], offset, stride);
				break;
			}
			case 1:
			{
				System.arraycopy(intSignal[0], 0, signalData[0], offset, stride);
				break;
			}
			}

		}
		SignalData[] signals = new SignalData[channelCount + 1];
		for (int i = 0; i < channelCount; i++) {
			signals[i] = new SignalData(signalData[i]);
		}
		// The tag track starts at blockIndex * blockLength, for example 3 * 20 = 60 for the fourth
		// block; only block 0 carries the tag string, at position 0.
		TagData tag0 = new TagData(
				currentBlock.getLeadHeaders()[channelCount].getSampleCount(), blockIndex * currentBlock.getBlockLength());
		if (blockIndex == 0) {
			tag0.addTag(buildTagString(), 0L, 0L);
		}
		signals[channelCount] = tag0;
		
		blockIndex++;
		return signals;
	}
	
	/**
	 * Writes source.length values starting at offset, truncating each quotient toward zero; offset
	 * plus source.length must fit inside sink.
	 */
	void scaleInto(double source[], double coeff, int sink[], int offset) {
		for (int i = 0; i < source.length; i++) {
			sink[offset++] = (int)(source[i] / coeff);
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
