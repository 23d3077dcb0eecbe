/*
 * Sends up to seven standard weights as named pairs after the address.
 */
package za.co.uweassist.messaging.client.packinstructions;

import lombok.Getter;
import lombok.Setter;
import za.co.uweassist.messaging.client.abstractions.RxMessage;
import za.co.uweassist.messaging.client.abstractions.TxMessage;

/**
 * Sends the grader its seven standard weights.
 */
@Getter
@Setter
public class SetStandardizedWeights extends TxMessage<SetStandardizedWeights, RxMessage>
{
	private Double weight1;
	private Double weight2;
	private Double weight3;
	private Double weight4;
	private Double weight5;
	private Double weight6;
	private Double weight7;

	public SetStandardizedWeights(long delay, double retry, long timeout, double assignedRetry, int comPort, int serverNumber)
	{
		super(delay, retry, timeout, assignedRetry, comPort, serverNumber);
	}

	@Override
	protected Object[] content()
	{
		// Each weight keeps its own name, so a null weight3 just drops weight3= while the others
		// still read weight1=..., weight2=..., weight4=.... A weight of 1.25 is written as
		// weight1=1.25.
		return new Object[]{"weight1", weight1, "weight2", weight2, "weight3", weight3, "weight4", weight4, "weight5", weight5, "weight6", weight6, "weight7", weight7};
	}
}
