package za.co.uweassist.messaging.client.responses;

import za.co.uweassist.messaging.client.abstractions.RxMessage;

/**
 * The grader's reply to {@link za.co.uweassist.messaging.client.graders.VerifyFileInformation}; contentString1 is the image number and contentString2 the checksum, as text.
 */
public class GetFileInformationAcknowledge extends RxMessage
{
}
