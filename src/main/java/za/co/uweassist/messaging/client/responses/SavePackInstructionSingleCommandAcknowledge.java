package za.co.uweassist.messaging.client.responses;

import za.co.uweassist.messaging.client.abstractions.RxMessage;

/**
 * The grader's reply to {@link za.co.uweassist.messaging.client.packinstructions.SavePackInstructionSingleCommand}; contentString2 is the checksum the grader computed, as text.
 */
public class SavePackInstructionSingleCommandAcknowledge extends RxMessage
{
}
