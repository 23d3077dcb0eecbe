// Stand-in for JWebMP's AJAX response: what the browser is told to do; here only the local-storage entries it is to set.
package com.jwebmp.core.base.ajax;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

@Getter
@Setter
public class AjaxResponse<J extends AjaxResponse<J>>
{
	/**
	 * Keys and values the browser stores in its local storage.
	 */
	private Map<String, String> localStorage = new LinkedHashMap<>();
}
