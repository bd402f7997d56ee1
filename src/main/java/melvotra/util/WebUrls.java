/*
 * Maps each product and document pair to a support URL in a static table filled once at class
 * load, then answers lookups for one pair or for all of one product's entries. When a
 * SupportVersion is supplied, each /latest/ segment in a URL is replaced by the version text;
 * without one, URLs come back as stored. The LinkedHashMap keeps insertion order, so both list
 * methods return URLs in the order of the static block.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Central utility class for generating
 * web URLs for product support pages
 */
public class WebUrls
{
	
	public enum SupportProduct { PyroSim, Pathfinder, Ventus }
	public enum SupportDoc { None, Manual, ResultsManual, TechRef, VerificationValidation }
	
	/**
	 * Lookups with a freshly built Pair depend on Pair's equals and hashCode comparing the two
	 * values.
	 */
	private static Map<Pair<SupportProduct,SupportDoc>,String> SUPPORT_URLS = new LinkedHashMap<>();
	
	static {
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.PyroSim, SupportDoc.None),
				"https://www.support-site.example/pyrosim/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.PyroSim, SupportDoc.Manual),
				"https://www.support-site.example/docs/latest/pyrosim/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.PyroSim, SupportDoc.ResultsManual),
				"https://www.support-site.example/docs/latest/results/");

		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Ventus, SupportDoc.None),
				"https://www.support-site.example/ventus/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Ventus, SupportDoc.Manual),
				"https://www.support-site.example/docs/latest/ventus/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Pathfinder, SupportDoc.None),
				"https://www.support-site.example/pathfinder/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Pathfinder, SupportDoc.Manual),
				"https://www.support-site.example/docs/latest/pathfinder/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Pathfinder, SupportDoc.ResultsManual),
				"https://www.support-site.example/docs/latest/results/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Pathfinder, SupportDoc.TechRef),
				"https://www.support-site.example/docs/latest/pathfinder/appendices/technical-reference/");
		
		SUPPORT_URLS.put(
				new Pair<>(SupportProduct.Pathfinder, SupportDoc.VerificationValidation),
				"https://www.support-site.example/docs/latest/pathfinder/appendices/verification-validation/");
		
	}
	
	//---
	//inner types
	//---
	
	/**
	 * A "version" simply provides text, but it may be dynamic or static.
	 */
	public interface SupportVersion
	{
		public String get();
		public static SupportVersion get(int year, int middleDigit) {
			// The lambda captures both ints; for example get(12, 3) yields the text 12-3.
			return (() -> String.format("%s-%s", year, middleDigit));
		}
	}
	
	//---
	//logic
	//---
	
	/**
	 * @return a list of all urls currently known
	 */
	public static List<String> getAllUrls() {
		return new ArrayList<>(SUPPORT_URLS.values());
	}
	
	/**
	 * @return a list of all urls for the given product-version
	 */
	public static List<String> getAllUrls(SupportProduct prod, SupportVersion ver) {
		// Filters by enum identity on the product; documents that product has no entry for are
		// simply absent from the list.
		return SUPPORT_URLS.entrySet().stream()
				.filter(entry -> entry.getKey().v1 == prod)
				.map(entry -> entry.getValue())
				.map(url -> getSupportUrlForVersion(url, ver))
				.collect(Collectors.toList());
	}
	
	/**
	 * For a null baseUrl, which getSupportUrl passes for a pair missing from the table such as
	 * Ventus with TechRef, this returns null when ver is null and throws NullPointerException
	 * otherwise.
	 */
	private static String getSupportUrlForVersion(String baseUrl, SupportVersion ver) {
		if (ver != null) {
			// replaceAll treats the version text as a replacement string, so a $ or backslash in
			// it is interpreted, not copied; the None entries have no /latest/ segment and come
			// back unchanged.
			return baseUrl.replaceAll("/latest/", String.format("/%s/", ver.get()));
		} else {
			return baseUrl;
		}
	}
	
	/**
	 * Returns the support URL given product, doc, and version.
	 */
	public static String getSupportUrl(SupportProduct prod, SupportDoc doc, SupportVersion ver) {
		//find base
		String url = SUPPORT_URLS.get(new Pair<>(prod, doc));
		//version it
		return getSupportUrlForVersion(url, ver);
	}
	
}
