package za.co.uweassist.messaging.client.responses;

import za.co.uweassist.messaging.client.abstractions.RxMessage;

/**
 * The grader's reply to {@link za.co.uweassist.messaging.client.graders.OnlineCheck}; the grader that answered.
 */
public class UnitOnlineAcknowledge extends RxMessage
{
}
