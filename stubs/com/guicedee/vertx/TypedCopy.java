// Stand-in for GuicedEE's Vert.x event-bus codec: a payload copied as it was when sent, as JSON with type ids on values declared as Object.
package com.guicedee.vertx;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.guicedee.guicedinjection.GuiceContext;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

/**
 * Each consumer receives its own object read from the JSON, so a sender that changes the payload
 * after sending does not change what was sent, and a GraderDTO[] or Server in a data map arrives as
 * that type.
 */
public final class TypedCopy
{
	public static final ObjectMapper MAPPER = GuiceContext.defaultObjectMapper()
	                                                      .activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
	                                                                                                          .allowIfSubType(Object.class)
	                                                                                                          .build(),
	                                                                             ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT,
	                                                                             JsonTypeInfo.As.PROPERTY);

	private final String json;
	private final Class<?> type;

	public TypedCopy(String json, Class<?> type)
	{
		this.json = json;
		this.type = type;
	}

	public static TypedCopy of(Object payload)
	{
		try
		{
			return new TypedCopy(MAPPER.writeValueAsString(payload), payload.getClass());
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException("Cannot send " + payload.getClass() + ": " + e.getOriginalMessage(), e);
		}
	}

	public Object read()
	{
		try
		{
			return MAPPER.readValue(json, type);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException("Cannot read " + type + ": " + e.getOriginalMessage(), e);
		}
	}

	/**
	 * Hands each local consumer a fresh copy.
	 */
	public static final class Codec implements MessageCodec<TypedCopy, Object>
	{
		/**
		 * Local delivery only: nothing here is clustered.
		 */
		@Override
		public void encodeToWire(Buffer buffer, TypedCopy copy)
		{
			throw new UnsupportedOperationException("typed-copy is not sent over the wire");
		}

		@Override
		public Object decodeFromWire(int pos, Buffer buffer)
		{
			throw new UnsupportedOperationException("typed-copy is not sent over the wire");
		}

		@Override
		public Object transform(TypedCopy copy)
		{
			return copy.read();
		}

		@Override
		public String name()
		{
			return "typed-copy";
		}

		@Override
		public byte systemCodecID()
		{
			return -1;
		}
	}
}
