package za.co.uweassist.web.dto;

import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A farm block as selected in the web client; only its id is read, the rest of the client's
 * object is ignored.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockDTO
{
	/**
	 * The only field kept when the client sends its whole block object.
	 */
	private UUID id;
}
