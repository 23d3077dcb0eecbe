/*
 * Serialises a full pack instruction, with its slot, name, weight limits, tare, lockout and three
 * image indexes, into one command line. The grader returns its computed checksum in contentString2
 * of the acknowledgement, to compare with expectedChecksum.
 */
package za.co.uweassist.messaging.client.packinstructions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.TxMessage;
import za.co.uweassist.messaging.client.responses.SavePackInstructionSingleCommandAcknowledge;

/**
 * Writes one pack instruction into the grader's instruction slot; the grader acknowledges with the checksum it computed.
 */
@Getter
@Setter
public class SavePackInstructionSingleCommand extends TxMessage<SavePackInstructionSingleCommand, SavePackInstructionSingleCommandAcknowledge>
{
	private Integer fileIndex;
	/**
	 * The only String here, so it goes in double quotes: "Blue" is written as name="Blue".
	 */
	private String name;
	/**
	 * The weights and lockout values are primitives, so they are always written, as 0.0 or 0 when
	 * unset, and never dropped the way null Integers are.
	 */
	private double berryWeight;
	private double lowLimit;
	private double highLimit;
	private double tare;
	private double lockoutRange;
	private int lockoutDelay;
	private Integer image1Index;
	private Integer image2Index;
	private Integer image3Index;
	/**
	 * The checksum the caller computed beforehand. It is checked against the checksum in the
	 * grader's reply.
	 */
	private Integer expectedChecksum;

	/**
	 * Also the JSON creator, so an originating command carried in a grader's acknowledgement can be read back.
	 */
	@JsonCreator
	public SavePackInstructionSingleCommand(@JsonProperty("delay") long delay, @JsonProperty("retry") double retry, @JsonProperty("timeout") long timeout,
	                                        @JsonProperty("assignedRetry") double assignedRetry, @JsonProperty("comPort") int comPort, @JsonProperty("serverNumber") int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// The order of these pairs is the order they appear on the wire, and each null Integer
		// pair is skipped while its neighbours stay.
		return new Object[]{"fileIndex", fileIndex, "name", name, "berryWeight", berryWeight, "lowLimit", lowLimit, "highLimit", highLimit, "tare", tare, "lockoutRange", lockoutRange, "lockoutDelay", lockoutDelay, "image1Index", image1Index, "image2Index", image2Index, "image3Index", image3Index, "expectedChecksum", expectedChecksum};
	}
}
