/*
 * Rewrites GLSL shader source by working out which of three pack families it came from, inserting
 * extra statements at fixed anchor lines, and placing uniform declarations and helper functions
 * right after the #version and #extension directives. patch is the entry point. It checks the
 * config and whether the text is already patched, scores the source with signature strings and
 * anchor signals, and resolves a profile against the pack-name hint and any override learned from
 * earlier sources. It then runs the matching patch method and injectUniforms. beginPack,
 * observeDetectedPack and resetStatus share static state with patch: the active profile, pack key,
 * hint, override and three coverage flags that coverage() reports.
 */
package dev.evmevia.render;

import com.mojang.logging.LogUtils;

import dev.evmevia.config.EvmeViaConfig;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class ShaderSourcePatcher {

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Written at the top of every injected block, so patch can spot an already-patched source and
	 * return it unchanged instead of injecting twice.
	 */
	private static final String MARKER = "// evmevia:shader-bridge-2.3.0";
	/**
	 * Multiline mode lets ^ match at each line start, so a #version line is found anywhere, even
	 * with leading spaces or tabs; the match stops before the line break.
	 */
	private static final Pattern VERSION_LINE = Pattern.compile("(?m)^[ \\t]*#version[^\\r\\n]*");
	/**
	 * Same shape as VERSION_LINE; injectUniforms inserts after the last of these matches when that
	 * comes after the #version line.
	 */
	private static final Pattern EXTENSION_LINE = Pattern.compile("(?m)^[ \\t]*#extension[^\\r\\n]*");
	/**
	 * Either signature alone makes classifySource return CERTAIN for its family; when both appear
	 * they cancel out and scoring falls through to the anchor checks.
	 */
	private static final String BSL_SIGNATURE = "BSL Shaders v10 Series by Capt Tatsu";
	private static final String COMPLEMENTARY_SIGNATURE = "Complementary Shaders by EminGT";
	/**
	 * Used only inside isBlissSource, as a confirming marker next to an anchor, never as evidence
	 * by itself.
	 */
	private static final String BLISS_SIGNATURE = "#define SHADER_VERSION_LABEL";

	/**
	 * Anchors are matched and replaced as literal text, including exact spacing, so a pack line
	 * that differs by one space neither counts as a signal nor gets patched.
	 */
	private static final String BSL_SCENE = "vec3 sceneLighting = mix(ambientCol * lightmap.y, lightCol, fullShadow * shadowMult);";
	private static final String BSL_MINIMUM = "vec3 minLighting = minLightCol * (1.0 - skylightSqr);";
	private static final String COMPLEMENTARY_SCENE = "vec3 sceneLighting = lightColorM * shadowLightMult + ambientColorM * ambientMult;";
	private static final String COMPLEMENTARY_MINIMUM = "vec3 minLighting = GetMinimumLighting(lightmapYM);";

	/**
	 * The leading tab and four spaces are part of these anchors, and the replacement text re-emits
	 * them unchanged.
	 */
	private static final String BSL_FOG_RETURN = "\treturn fog;";
	private static final String BSL_SKY_RETURN = "    return sky;";
	private static final String BSL_CLOUD_RETURN = "return vec4(cloudColor, cloud);";
	private static final String BSL_CLOUD_FADED_RETURN = "return vec4(cloudColor, cloudFaded);";
	private static final String BSL_LIGHT_SHAFT = "totalShadow = ApplyLightShaftMultiplier(totalShadow, falloff);";
	private static final String BSL_GLARE = "visibility *= shadowFade * LIGHT_SHAFT_STRENGTH;";
	private static final String BSL_DIRECT_CLOUD = "albedo.rgb *= mix(0.4 - 0.25 * rainStrength, 0.5 - 0.425 * rainStrength, sunVisibility);";
	private static final String BSL_AUTO_EXPOSURE = "color /= 2.0 * tempExposure + 0.125;";

	private static final String COMPLEMENTARY_SKY_RETURN = "return finalSky;";
	private static final String COMPLEMENTARY_ATMOSPHERIC_FOG = "vec3 fogColorM = GetAtmFogColor(altitudeFactorRaw, VdotS);";
	private static final String COMPLEMENTARY_WEATHER_FOG = "vec3 atmFogColor = GetAtmFogColor(altitudeFactorRaw, VdotS);";
	private static final String COMPLEMENTARY_CAVE_FOG = "color = mix(color, vec4(caveFogColor, 0.0), fog);";
	private static final String COMPLEMENTARY_REIMAGINED_CLOUD = "colorSample = mix(cloudSkyColor, colorSample, cloudFogFactor * 0.707);";
	private static final String COMPLEMENTARY_UNBOUND_CLOUD = "colorSample = mix(cloudSkyColor, colorSample, cloudFogFactor * 0.69);";
	private static final String COMPLEMENTARY_VOLUMETRIC = "volumetricLight.rgb *= vlMult;";
	private static final String COMPLEMENTARY_DARK_LIFT = "colorOut = mix(colorOut, smoothColor, darkLift * darkLiftMix * max0(0.55 - abs(1.05 - TM_CONTRAST)) / 0.55);";

	/**
	 * These strings serve both as detection signals in classifySource and isBlissSource and as
	 * replacement targets in patchBliss; BLISS_FAR_FOG_MULT is only detected, and BLISS_ROD_CURVE
	 * is only patched.
	 */
	private static final String BLISS_OPAQUE_EMISSION = "Emission(gl_FragData[0].rgb, albedo, SpecularTex.a, exposure);";
	private static final String BLISS_TRANSLUCENT_EMISSION = "Emission(gl_FragData[0].rgb, Albedo, SpecularTex.b, exposure);";
	private static final String BLISS_SKY_ADD = "Background += Sky;";
	private static final String BLISS_BORDER_FOG = "gl_FragData[0].rgb = mix(gl_FragData[0].rgb, borderFogColor, fog);";
	private static final String BLISS_TRANSLUCENT_BORDER_FOG = "gl_FragData[0].rgb  = mix(gl_FragData[0].rgb, borderFogColor*0.1, fog);";
	private static final String BLISS_TRANSLUCENT_FOG_ADD = "gl_FragData[0].rgb = gl_FragData[0].rgb * vlBehingTranslucents.a + vlBehingTranslucents.rgb;";
	private static final String BLISS_CLOUD_COMPOSITE = "Background = Background * Clouds.a + Clouds.rgb;";
	private static final String BLISS_CAVE_FOG_FALLOFF = "cavefogCol *= exp(-7.0*clamp(normalize(np3).y*0.5+0.5,0.0,1.0)) * 0.999 + 0.001;";
	private static final String BLISS_FAR_FOG_MULT = "color *= vl.a*cloudAlpha ;";
	private static final String BLISS_FAR_FOG_ADD = "color += vl.rgb;";
	private static final String BLISS_EXPOSURE = "col = (mix(col, bloom, VL_abs) + bloom * lightScat) * exposure.rgb;";
	private static final String BLISS_ROD_CURVE = "float rodCurve = clamp(mix(1.0, rodLum/(2.5+rodLum), purkinje),0.0,1.0);";

	/**
	 * NONE is both the unpatched state and the result that tells patch to leave the source alone.
	 */
	public enum Profile {
		NONE,
		BSL,
		COMPLEMENTARY,
		BLISS
	}

	/**
	 * Family whose patch last changed a source; set by activate, cleared by resetCoverage and by
	 * the UNIVERSAL profile.
	 */
	private static volatile Profile activeProfile = Profile.NONE;

	/**
	 * Once-per-run log guards; nothing in this class resets them, so each family logs at most
	 * once.
	 */
	private static volatile boolean loggedBsl;
	private static volatile boolean loggedComplementary;
	private static volatile boolean loggedBliss;
	/**
	 * Coverage flags, only ever set by markCoverage and only cleared by resetCoverage.
	 */
	private static volatile boolean lightingPatched;
	private static volatile boolean atmospherePatched;
	private static volatile boolean postPatched;
	/**
	 * Trimmed, lower-cased name of the current pack, or null when no pack is tracked.
	 */
	private static volatile String activePackKey;
	/**
	 * Family guessed from the pack name or the detector's suggestion; it breaks ties in
	 * classifySource and backs up WEAK evidence in requestedProfile.
	 */
	private static volatile Profile activePackHint = Profile.NONE;
	/**
	 * Set when strong source evidence disagrees with the hint or active profile; until a new pack
	 * key arrives, only sources of this family are patched.
	 */
	private static volatile Profile sourceOverrideProfile = Profile.NONE;

	private ShaderSourcePatcher() {
	}

	/**
	 * Uses the same text for classification and for editing.
	 */
	public static String patch(String source) {
		return patch(source, source);
	}

	/**
	 * originalSource is used only to classify; all edits apply to source, and every early exit
	 * returns source untouched.
	 */
	public static String patch(String originalSource, String source) {
		EvmeViaConfig config = EvmeViaConfig.get();
		EvmeViaConfig.ShaderProfile selectedProfile = config.profile();
		// The evmeViaNight check also catches source that already carries the injected uniforms
		// without the marker.
		if (
			source == null
			|| source.isEmpty()
			|| source.contains(MARKER)
			|| source.contains("uniform float evmeViaNight")
			|| !config.enabled
			|| !config.shaderSourceBridge
			|| selectedProfile == EvmeViaConfig.ShaderProfile.DISABLED
		) {
			return source;
		}
		// UNIVERSAL clears only activeProfile; the coverage flags are left as they were.
		if (selectedProfile == EvmeViaConfig.ShaderProfile.UNIVERSAL) {
			activeProfile = Profile.NONE;
			return source;
		}
		// Without a #version line injectUniforms would have no insertion point, so such source is
		// skipped before any state changes.
		if (!VERSION_LINE.matcher(source).find()) {
			return source;
		}
		SourceEvidence evidence = classifySource(originalSource, source);
		Profile requested = requestedProfile(selectedProfile, evidence);
		if (requested == Profile.NONE) {
			return source;
		}
		// Clears coverage when switching to a different family, so the flags the new patch sets
		// are not mixed with the old family's.
		prepareProfile(requested);

		String patched = switch (requested) {
			case BSL -> patchBsl(source);
			case COMPLEMENTARY -> patchComplementary(source);
			case BLISS -> patchBliss(source);
			case NONE -> source;
		};
		// The family may be chosen even though none of its anchors occur in this stage; then
		// nothing is activated, logged or injected, and the stage receives no unused uniforms.
		if (patched.equals(source)) {
			return source;
		}
		activate(requested);
		logActivation(requested);
		// Injection runs last, so the helper functions that the inserted lines call are declared
		// ahead of them.
		return injectUniforms(patched, requested);
	}

	/**
	 * Plain volatile read, taken without the lock.
	 */
	public static Profile activeProfile() {
		return activeProfile;
	}

	/**
	 * Each letter shows one area with at least one real replacement; for example, lighting and
	 * post patched without atmosphere gives "L-P".
	 */
	public static synchronized String coverage() {
		return (lightingPatched ? "L" : "-")
			+ (atmospherePatched ? "A" : "-")
			+ (postPatched ? "P" : "-");
	}

	/**
	 * An explicit profile choice wins over any evidence; only AUTO consults the evidence. Example:
	 * hint BSL, no override, STRONG COMPLEMENTARY evidence records COMPLEMENTARY as the override
	 * and returns it, and a later WEAK BSL source then resolves to NONE.
	 */
	private static synchronized Profile requestedProfile(
		EvmeViaConfig.ShaderProfile selectedProfile,
		SourceEvidence evidence
	) {
		if (selectedProfile != EvmeViaConfig.ShaderProfile.AUTO) {
			return switch (selectedProfile) {
				case BSL -> Profile.BSL;
				case COMPLEMENTARY -> Profile.COMPLEMENTARY;
				case BLISS -> Profile.BLISS;
				// Any other setting maps to NONE; patch has already returned for DISABLED and
				// UNIVERSAL.
				default -> Profile.NONE;
			};
		}
		if (evidence.confidence() == Confidence.CERTAIN || evidence.confidence() == Confidence.STRONG) {
			// Once an override exists, even CERTAIN evidence of another family is refused.
			if (sourceOverrideProfile != Profile.NONE) {
				return evidence.profile() == sourceOverrideProfile ? evidence.profile() : Profile.NONE;
			}
			// Disagreement with either the hint or the active profile records the evidence family
			// as the override, so later weak sources are judged against it.
			if (
				(activePackHint != Profile.NONE && activePackHint != evidence.profile())
				|| (activeProfile != Profile.NONE && activeProfile != evidence.profile())
			) {
				sourceOverrideProfile = evidence.profile();
			}
			return evidence.profile();
		}
		// With an override in place, only WEAK evidence of that same family passes; NONE
		// confidence always resolves to NONE.
		if (sourceOverrideProfile != Profile.NONE) {
			return evidence.confidence() == Confidence.WEAK
				&& evidence.profile() == sourceOverrideProfile
				? evidence.profile()
				: Profile.NONE;
		}
		// Without an override, a single signal needs backing from the active profile or the pack
		// hint; evidence with NONE confidence never reaches this return.
		if (
			evidence.confidence() == Confidence.WEAK
			&& (evidence.profile() == activeProfile || evidence.profile() == activePackHint)
		) {
			return evidence.profile();
		}
		return Profile.NONE;
	}

	/**
	 * Checks run in a fixed order: the two signatures, then confirmed Bliss source, then Bliss
	 * signal counts, and finally BSL against Complementary counts. Null inputs are treated as
	 * empty text.
	 */
	private static SourceEvidence classifySource(String originalSource, String processedSource) {
		String original = originalSource == null ? "" : originalSource;
		String processed = processedSource == null ? "" : processedSource;
		boolean bslSignature = containsEither(original, processed, BSL_SIGNATURE);
		boolean complementarySignature = containsEither(original, processed, COMPLEMENTARY_SIGNATURE);
		// When both signatures are present, neither of these returns fires and scoring continues.
		if (bslSignature && !complementarySignature) {
			return new SourceEvidence(Profile.BSL, Confidence.CERTAIN);
		}
		if (complementarySignature && !bslSignature) {
			return new SourceEvidence(Profile.COMPLEMENTARY, Confidence.CERTAIN);
		}

		// The joined text catches a far-fog pair, or an anchor plus its marker, that is split
		// between the original and the processed source.
		if (
			isBlissSource(original)
			|| isBlissSource(processed)
			|| isBlissSource(original + "\n" + processed)
		) {
			return new SourceEvidence(Profile.BLISS, Confidence.CERTAIN);
		}

		// Three groups, each counted at most once, so the count runs from 0 to 3; emission plus
		// sky-add gives 2 and therefore STRONG. Any Bliss signal returns before the BSL and
		// Complementary counts are taken.
		int blissSignals = 0;
		blissSignals += containsAny(
			original,
			processed,
			BLISS_OPAQUE_EMISSION,
			BLISS_TRANSLUCENT_EMISSION
		) ? 1 : 0;
		blissSignals += containsAny(
			original,
			processed,
			BLISS_SKY_ADD,
			BLISS_BORDER_FOG,
			BLISS_TRANSLUCENT_BORDER_FOG,
			BLISS_TRANSLUCENT_FOG_ADD,
			BLISS_CLOUD_COMPOSITE,
			BLISS_CAVE_FOG_FALLOFF,
			BLISS_FAR_FOG_ADD
		) ? 1 : 0;
		blissSignals += containsEither(original, processed, BLISS_EXPOSURE) ? 1 : 0;
		if (blissSignals > 0) {
			return new SourceEvidence(Profile.BLISS, confidence(blissSignals));
		}

		// Four groups, each counted once, so BSL and Complementary scores each range from 0 to 4.
		int bslSignals = 0;
		bslSignals += containsEither(original, processed, BSL_SCENE) ? 1 : 0;
		bslSignals += containsEither(original, processed, BSL_MINIMUM) ? 1 : 0;
		bslSignals += containsAny(
			original,
			processed,
			BSL_FOG_RETURN,
			BSL_SKY_RETURN,
			BSL_CLOUD_RETURN,
			BSL_CLOUD_FADED_RETURN,
			BSL_LIGHT_SHAFT,
			BSL_GLARE,
			BSL_DIRECT_CLOUD
		) ? 1 : 0;
		bslSignals += containsEither(original, processed, BSL_AUTO_EXPOSURE) ? 1 : 0;

		int complementarySignals = 0;
		complementarySignals += containsEither(original, processed, COMPLEMENTARY_SCENE) ? 1 : 0;
		complementarySignals += containsEither(original, processed, COMPLEMENTARY_MINIMUM) ? 1 : 0;
		complementarySignals += containsAny(
			original,
			processed,
			COMPLEMENTARY_SKY_RETURN,
			COMPLEMENTARY_ATMOSPHERIC_FOG,
			COMPLEMENTARY_WEATHER_FOG,
			COMPLEMENTARY_CAVE_FOG,
			COMPLEMENTARY_REIMAGINED_CLOUD,
			COMPLEMENTARY_UNBOUND_CLOUD,
			COMPLEMENTARY_VOLUMETRIC
		) ? 1 : 0;
		complementarySignals += containsEither(original, processed, COMPLEMENTARY_DARK_LIFT) ? 1 : 0;

		if (bslSignals == 0 && complementarySignals == 0) {
			return SourceEvidence.NONE;
		}
		// With a tie and a hint that is neither BSL nor COMPLEMENTARY, control falls to the final
		// ternary, which gives the tie to COMPLEMENTARY: 1 against 1 with no hint yields
		// COMPLEMENTARY WEAK.
		if (bslSignals == complementarySignals) {
			// On a tie, the pack identity hint decides.
			if (activePackHint == Profile.BSL) {
				return new SourceEvidence(Profile.BSL, confidence(bslSignals));
			}
			if (activePackHint == Profile.COMPLEMENTARY) {
				return new SourceEvidence(Profile.COMPLEMENTARY, confidence(complementarySignals));
			}
		}
		return bslSignals > complementarySignals
			? new SourceEvidence(Profile.BSL, confidence(bslSignals))
			: new SourceEvidence(Profile.COMPLEMENTARY, confidence(complementarySignals));
	}

	/**
	 * Maps a count to a level: 0 gives NONE, 1 gives WEAK, 2 or more gives STRONG. CERTAIN comes
	 * only from signatures.
	 */
	private static Confidence confidence(int signalCount) {
		return signalCount >= 2
			? Confidence.STRONG
			: signalCount == 1 ? Confidence.WEAK : Confidence.NONE;
	}

	/**
	 * Neither string may be null; classifySource passes empty strings in place of null.
	 */
	private static boolean containsEither(String first, String second, String token) {
		return first.contains(token) || second.contains(token);
	}

	/**
	 * Stops at the first token found; an empty token list yields false.
	 */
	private static boolean containsAny(String first, String second, String... tokens) {
		for (String token : tokens) {
			if (containsEither(first, second, token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs at most once per family for the life of the process.
	 */
	private static void logActivation(Profile profile) {
		switch (profile) {
			case BSL -> {
				if (!loggedBsl) {
					loggedBsl = true;
					LOGGER.info("Velvet Night enabled its live BSL shader bridge.");
				}
			}
			case COMPLEMENTARY -> {
				if (!loggedComplementary) {
					loggedComplementary = true;
					LOGGER.info("Velvet Night enabled its live Complementary shader bridge.");
				}
			}
			case BLISS -> {
				if (!loggedBliss) {
					loggedBliss = true;
					LOGGER.info("Velvet Night enabled its live Bliss shader bridge.");
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Tracks a newly named pack. A blank name is ignored, and an off name clears all tracking. The
	 * generic loader name keeps the current hint, and a repeated key is a no-op. Any other name
	 * sets a new hint from the name and always clears the override.
	 */
	public static synchronized void beginPack(String packName) {
		if (packName == null || packName.isBlank()) {
			return;
		}
		// Locale.ROOT keeps the lower-casing independent of the user's locale, so the key
		// comparisons and substring checks behave the same everywhere.
		String key = packName.trim().toLowerCase(Locale.ROOT);
		if (ShaderDetector.isOffName(key)) {
			resetCoverage();
			activePackKey = null;
			activePackHint = Profile.NONE;
			sourceOverrideProfile = Profile.NONE;
			return;
		}
		if (key.equals("iris/oculus shader")) {
			// Generic loader name; keep the current pack hint.
			return;
		}
		if (key.equals(activePackKey)) {
			return;
		}
		Profile newHint = profileFromPackKey(key);
		// Arriving at the pack family already chosen from source evidence keeps
		// the coverage that evidence produced.
		boolean sourceCatchUp = sourceOverrideProfile != Profile.NONE && newHint == sourceOverrideProfile;
		// When no key was tracked before, coverage is left alone; it is also kept when the name
		// confirms the family already inferred from source.
		if (activePackKey != null && !sourceCatchUp) {
			resetCoverage();
		}
		sourceOverrideProfile = Profile.NONE;
		activePackKey = key;
		activePackHint = newHint;
	}

	/**
	 * Unlike beginPack, this always replaces the hint with the detector's suggestion, even when
	 * the key is unchanged. An inactive or off-named pack triggers a full reset, and a null name
	 * maps to the generic loader key.
	 */
	public static synchronized void observeDetectedPack(
		boolean active,
		String packName,
		EvmeViaConfig.ShaderProfile suggestedProfile
	) {
		if (!active || ShaderDetector.isOffName(packName)) {
			resetStatus();
			return;
		}
		String key = packName == null
			? "iris/oculus shader"
			: packName.trim().toLowerCase(Locale.ROOT);
		Profile detected = switch (suggestedProfile) {
			case BSL -> Profile.BSL;
			case COMPLEMENTARY -> Profile.COMPLEMENTARY;
			case BLISS -> Profile.BLISS;
			default -> Profile.NONE;
		};
		if (!key.equals(activePackKey)) {
			// Same catch-up rule as beginPack: agreement between a
			// source-inferred pack and its family must not discard its coverage.
			boolean sourceCatchUp = sourceOverrideProfile != Profile.NONE && detected == sourceOverrideProfile;
			if (!sourceCatchUp) {
				resetCoverage();
			}
			sourceOverrideProfile = Profile.NONE;
			activePackKey = key;
		}
		activePackHint = detected;
	}

	/**
	 * Full reset: coverage plus the key, hint and override.
	 */
	public static synchronized void resetStatus() {
		resetCoverage();
		activePackKey = null;
		activePackHint = Profile.NONE;
		sourceOverrideProfile = Profile.NONE;
	}

	/**
	 * Clears the active profile and the coverage flags but keeps pack tracking; every caller holds
	 * the class lock.
	 */
	private static void resetCoverage() {
		activeProfile = Profile.NONE;
		lightingPatched = false;
		atmospherePatched = false;
		postPatched = false;
	}

	/**
	 * Order decides overlaps: a name containing both "bliss" and "bsl" maps to BLISS, and
	 * "euphoria" counts as COMPLEMENTARY. For example "bsl_v10" gives BSL and an unknown name
	 * gives NONE.
	 */
	private static Profile profileFromPackKey(String key) {
		if (key.contains("bliss")) {
			return Profile.BLISS;
		}
		if (key.contains("complementary") || key.contains("euphoria")) {
			return Profile.COMPLEMENTARY;
		}
		if (key.contains("bsl")) {
			return Profile.BSL;
		}
		return Profile.NONE;
	}

	/**
	 * Records the family, then invalidates ShaderDetector.
	 */
	private static synchronized void activate(Profile profile) {
		activeProfile = profile;
		ShaderDetector.invalidate();
	}

	/**
	 * Resets only on a switch between two real families; going from NONE to a family keeps the
	 * existing coverage.
	 */
	private static synchronized void prepareProfile(Profile profile) {
		if (activeProfile != Profile.NONE && activeProfile != profile) {
			resetCoverage();
		}
	}

	private static boolean isBlissSource(String source) {
		// A far-fog multiply/add pair alone marks Bliss; any other anchor also
		// needs a Bliss-specific marker.
		boolean farFogPair = source.contains(BLISS_FAR_FOG_MULT) && source.contains(BLISS_FAR_FOG_ADD);
		// BLISS_BORDER_FOG is not an anchor here; it only counts in signal scoring.
		boolean knownAnchor = source.contains(BLISS_OPAQUE_EMISSION)
				|| source.contains(BLISS_TRANSLUCENT_EMISSION)
				|| source.contains(BLISS_SKY_ADD)
				|| source.contains(BLISS_TRANSLUCENT_BORDER_FOG)
				|| source.contains(BLISS_TRANSLUCENT_FOG_ADD)
				|| source.contains(BLISS_CLOUD_COMPOSITE)
				|| source.contains(BLISS_CAVE_FOG_FALLOFF)
				|| source.contains(BLISS_FAR_FOG_ADD)
				|| source.contains(BLISS_EXPOSURE);
		// && binds tighter than ||, so the far-fog pair alone is enough, while an anchor also
		// needs one of the three markers.
		return farFogPair || knownAnchor && (
			source.contains(BLISS_SIGNATURE)
			|| source.contains("vec3 doIndirectLighting(")
			|| source.contains("ToneMap_AgX_minimal")
		);
	}

	/**
	 * Area flags come from which anchors exist before any replacement. String.replace rewrites
	 * every occurrence of an anchor, and each replacement still ends with the anchor's own
	 * statement, so the pack's behaviour is kept and scaled.
	 */
	private static String patchBliss(String source) {
		boolean lighting = source.contains(BLISS_OPAQUE_EMISSION)
			|| source.contains(BLISS_TRANSLUCENT_EMISSION);
		boolean atmosphere = source.contains(BLISS_SKY_ADD)
			|| source.contains(BLISS_BORDER_FOG)
			|| source.contains(BLISS_TRANSLUCENT_BORDER_FOG)
			|| source.contains(BLISS_TRANSLUCENT_FOG_ADD)
			|| source.contains(BLISS_CLOUD_COMPOSITE)
			|| source.contains(BLISS_CAVE_FOG_FALLOFF)
			|| source.contains(BLISS_FAR_FOG_ADD);
		boolean post = source.contains(BLISS_EXPOSURE);
		if (!lighting && !atmosphere && !post) {
			return source;
		}

		String result = source;
		// Inserted ahead of the original emission call. Night is the negated sun y doubled and
		// clamped, so y = -0.25 gives 0.5 and any sun above the horizon gives 0. Demand is the
		// larger of the night value and cave darkness scaled by missing sky light.
		result = result.replace(
			BLISS_OPAQUE_EMISSION,
			"float evmeViaBlissPackNight = clamp(-unsigned_WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"        float evmeViaBlissSceneDemand = clamp(max(evmeViaEffectiveNight(evmeViaBlissPackNight), evmeViaEffectiveCave() * (1.0 - clamp(lightmap.y, 0.0, 1.0))), 0.0, 1.0);" + "\n" +
			"        gl_FragData[0].rgb *= evmeViaTransmission(evmeViaBlissSceneDemand, lightmap.x);" + "\n" +
			"        gl_FragData[0].rgb = evmeViaTinted(gl_FragData[0].rgb, evmeViaBlissSceneDemand);" + "\n" +
			"        Emission(gl_FragData[0].rgb, albedo, SpecularTex.a, exposure);"
		);
		// The translucent pass uses a hard switch: night is 1 when sunElevation is below 0.00001
		// and 0 otherwise.
		result = result.replace(
			BLISS_TRANSLUCENT_EMISSION,
			"float evmeViaBlissTranslucentPackNight = 1.0 - step(0.00001, sunElevation);" + "\n" +
			"\t\tfloat evmeViaBlissTranslucentDemand = clamp(max(evmeViaEffectiveNight(evmeViaBlissTranslucentPackNight), evmeViaEffectiveCave() * (1.0 - clamp(lightmap.y, 0.0, 1.0))), 0.0, 1.0);" + "\n" +
			"\t\tgl_FragData[0].rgb *= evmeViaTransmission(evmeViaBlissTranslucentDemand, lightmap.x);" + "\n" +
			"\t\tgl_FragData[0].rgb = evmeViaTinted(gl_FragData[0].rgb, evmeViaBlissTranslucentDemand);" + "\n" +
			"\t\tEmission(gl_FragData[0].rgb, Albedo, SpecularTex.b, exposure);"
		);
		// Sky access is eye brightness divided by 240 and clamped, so 120 gives 0.5; lower access
		// lets the cave term raise the atmosphere amount.
		result = result.replace(
			BLISS_SKY_ADD,
			"float evmeViaBlissSkyAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"            float evmeViaBlissSkyPackNight = clamp(-unsigned_WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"            float evmeViaBlissSkyDemand = evmeViaAtmosphereAmount(evmeViaBlissSkyPackNight, evmeViaBlissSkyAccess);" + "\n" +
			"            Sky *= evmeViaAtmosphereTransmission(evmeViaBlissSkyPackNight, evmeViaBlissSkyAccess);" + "\n" +
			"            Sky = evmeViaTinted(Sky, evmeViaBlissSkyDemand);" + "\n" +
			"            Background += Sky;"
		);
		// Border fog colour is dimmed and tinted before the pack's own mix line, which is
		// re-emitted as the last statement.
		result = result.replace(
			BLISS_BORDER_FOG,
			"float evmeViaBlissBorderFogAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"      float evmeViaBlissBorderFogPackNight = clamp(-unsigned_WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"      float evmeViaBlissBorderFogDemand = evmeViaAtmosphereAmount(evmeViaBlissBorderFogPackNight, evmeViaBlissBorderFogAccess);" + "\n" +
			"      borderFogColor *= evmeViaAtmosphereTransmission(evmeViaBlissBorderFogPackNight, evmeViaBlissBorderFogAccess);" + "\n" +
			"      borderFogColor = evmeViaTinted(borderFogColor, evmeViaBlissBorderFogDemand);" + "\n" +
			"      gl_FragData[0].rgb = mix(gl_FragData[0].rgb, borderFogColor, fog);"
		);
		// Night comes from -lightCol.a, and sky access is fixed at 1.0, so the cave term (1 - 1 =
		// 0) adds nothing here.
		result = result.replace(
			BLISS_TRANSLUCENT_BORDER_FOG,
			"float evmeViaBlissBorderFogPackNight = clamp(-lightCol.a, 0.0, 1.0);" + "\n" +
			"\t\t\t\tfloat evmeViaBlissBorderFogDemand = evmeViaAtmosphereAmount(evmeViaBlissBorderFogPackNight, 1.0);" + "\n" +
			"\t\t\t\tvec3 evmeViaBlissBorderFog = borderFogColor * evmeViaAtmosphereTransmission(evmeViaBlissBorderFogPackNight, 1.0);" + "\n" +
			"\t\t\t\tevmeViaBlissBorderFog = evmeViaTinted(evmeViaBlissBorderFog, evmeViaBlissBorderFogDemand);" + "\n" +
			"\t\t\t\tgl_FragData[0].rgb  = mix(gl_FragData[0].rgb, evmeViaBlissBorderFog*0.1, fog);"
		);
		// Only the additive fog colour is scaled; the vlBehingTranslucents.a multiply on the
		// existing colour is unchanged.
		result = result.replace(
			BLISS_TRANSLUCENT_FOG_ADD,
			"float evmeViaBlissTranslucentFogAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"    float evmeViaBlissTranslucentFogPackNight = clamp(-unsigned_WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"    float evmeViaBlissTranslucentFogDemand = evmeViaAtmosphereAmount(evmeViaBlissTranslucentFogPackNight, evmeViaBlissTranslucentFogAccess);" + "\n" +
			"    vec3 evmeViaBlissTranslucentFog = vlBehingTranslucents.rgb * evmeViaAtmosphereTransmission(evmeViaBlissTranslucentFogPackNight, evmeViaBlissTranslucentFogAccess);" + "\n" +
			"    evmeViaBlissTranslucentFog = evmeViaTinted(evmeViaBlissTranslucentFog, evmeViaBlissTranslucentFogDemand);" + "\n" +
			"    gl_FragData[0].rgb = gl_FragData[0].rgb * vlBehingTranslucents.a + evmeViaBlissTranslucentFog;"
		);
		// Cloud colour is adjusted before compositing, and the alpha weighting of Background is
		// kept.
		result = result.replace(
			BLISS_CLOUD_COMPOSITE,
			"float evmeViaBlissCloudAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"\t\t\tfloat evmeViaBlissCloudPackNight = clamp(-unsigned_WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"\t\t\tfloat evmeViaBlissCloudDemand = evmeViaAtmosphereAmount(evmeViaBlissCloudPackNight, evmeViaBlissCloudAccess);" + "\n" +
			"\t\t\tClouds.rgb *= evmeViaAtmosphereTransmission(evmeViaBlissCloudPackNight, evmeViaBlissCloudAccess);" + "\n" +
			"\t\t\tClouds.rgb = evmeViaTinted(Clouds.rgb, evmeViaBlissCloudDemand);" + "\n" +
			"\t\t\tBackground = Background * Clouds.a + Clouds.rgb;"
		);
		// Appended after the falloff line so the scaling applies to the already attenuated cave
		// fog colour; it reads WsunVec rather than unsigned_WsunVec.
		result = result.replace(
			BLISS_CAVE_FOG_FALLOFF,
			BLISS_CAVE_FOG_FALLOFF + "\n" +
			"      float evmeViaBlissCaveFogAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"      float evmeViaBlissCaveFogPackNight = clamp(-WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"      float evmeViaBlissCaveFogDemand = evmeViaAtmosphereAmount(evmeViaBlissCaveFogPackNight, evmeViaBlissCaveFogAccess);" + "\n" +
			"      cavefogCol *= evmeViaAtmosphereTransmission(evmeViaBlissCaveFogPackNight, evmeViaBlissCaveFogAccess);" + "\n" +
			"      cavefogCol = evmeViaTinted(cavefogCol, evmeViaBlissCaveFogDemand);"
		);
		// Only the add is replaced; the preceding multiply by vl.a and cloudAlpha stays, and the
		// scaled copy of vl.rgb is added instead.
		result = result.replace(
			BLISS_FAR_FOG_ADD,
			"float evmeViaBlissFarFogAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"  float evmeViaBlissFarFogPackNight = clamp(-WsunVec.y * 2.0, 0.0, 1.0);" + "\n" +
			"  float evmeViaBlissFarFogDemand = evmeViaAtmosphereAmount(evmeViaBlissFarFogPackNight, evmeViaBlissFarFogAccess);" + "\n" +
			"  vec3 evmeViaBlissFarFog = vl.rgb * evmeViaAtmosphereTransmission(evmeViaBlissFarFogPackNight, evmeViaBlissFarFogAccess);" + "\n" +
			"  evmeViaBlissFarFog = evmeViaTinted(evmeViaBlissFarFog, evmeViaBlissFarFogDemand);" + "\n" +
			"  color += evmeViaBlissFarFog;"
		);
		// Gates the VL mix by atmosphere demand and caps exposure while dark.
		result = result.replace(
			BLISS_EXPOSURE,
			"float evmeViaBlissExposureAccess = clamp(float(eyeBrightnessSmooth.y) / 240.0, 0.0, 1.0);" + "\n" +
			"\tfloat evmeViaBlissAtmosphereDemand = evmeViaAtmosphereAmount(0.0, evmeViaBlissExposureAccess);" + "\n" +
			"\tfloat evmeViaBlissExposureDemand = clamp(max(evmeViaEffectiveNight(0.0), evmeViaBlissAtmosphereDemand), 0.0, 1.0);" + "\n" +
			"\tfloat evmeViaBlissGuardedVLAbs = VL_abs * (1.0 - evmeViaBlissAtmosphereDemand);" + "\n" +
			"\tvec3 evmeViaBlissGuardedExposure = mix(exposure.rgb, min(exposure.rgb, vec3(1.0)), evmeViaBlissExposureDemand);" + "\n" +
			"\tcol = (mix(col, bloom, evmeViaBlissGuardedVLAbs) + bloom * lightScat) * evmeViaBlissGuardedExposure;"
		);
		// The exposure replacement above runs only when post is true, so
		// evmeViaBlissExposureDemand exists only then. This guard keeps the rod-curve line
		// from naming an undeclared variable.
		if (post) {
			// Pushes rodCurve toward 1.0 as demand rises; uses the exposure
			// demand declared by the replacement above.
			result = result.replace(
				BLISS_ROD_CURVE,
				BLISS_ROD_CURVE + "\n" +
				"\trodCurve = mix(rodCurve, 1.0, evmeViaBlissExposureDemand);"
			);
		}

		// Only a real replacement counts as coverage.
		if (!result.equals(source)) {
			// The flags reflect anchors present in this source, so a stage holding only the
			// sky-add line marks atmosphere alone.
			markCoverage(lighting, atmosphere, post);
		}
		return result;
	}

	/**
	 * Same scheme as patchBliss: the flags are taken from anchors before replacement, each anchor
	 * is rewritten at every occurrence, and coverage is marked only if the text changed.
	 */
	private static String patchBsl(String source) {
		boolean lighting = source.contains(BSL_SCENE) || source.contains(BSL_MINIMUM);
		boolean atmosphere = source.contains(BSL_FOG_RETURN)
				|| source.contains(BSL_SKY_RETURN)
				|| source.contains(BSL_CLOUD_RETURN)
				|| source.contains(BSL_CLOUD_FADED_RETURN)
				|| source.contains(BSL_LIGHT_SHAFT)
				|| source.contains(BSL_GLARE)
				|| source.contains(BSL_DIRECT_CLOUD);
		boolean post = source.contains(BSL_AUTO_EXPOSURE);
		if (!lighting && !atmosphere && !post) {
			return source;
		}

		String result = source;
		// Night input is 1 - sunVisibility, so sunVisibility 0.2 gives 0.8 before
		// evmeViaEffectiveNight; lightmap.x feeds block-light protection.
		result = result.replace(
				BSL_SCENE,
				BSL_SCENE + "\n"
						+ "    float evmeViaSceneDemand = clamp(max(evmeViaEffectiveNight(1.0 - sunVisibility), evmeViaEffectiveCave() * (1.0 - lightmap.y)), 0.0, 1.0);\n"
						+ "    sceneLighting *= evmeViaTransmission(evmeViaSceneDemand, lightmap.x);\n"
						+ "    sceneLighting = evmeViaTinted(sceneLighting, evmeViaSceneDemand);"
		);
		// The minimum light uses the cave term only; night does not darken it.
		result = result.replace(
				BSL_MINIMUM,
				BSL_MINIMUM + "\n"
						+ "    float evmeViaMinimumDemand = clamp(evmeViaEffectiveCave() * (1.0 - lightmap.y), 0.0, 1.0);\n"
						+ "    minLighting *= evmeViaTransmission(evmeViaMinimumDemand, lightmap.x);\n"
						+ "    minLighting = evmeViaTinted(minLighting, evmeViaMinimumDemand);"
		);
		// Inserted before the return so fog is scaled and tinted before it leaves the function;
		// eBS serves as sky access.
		result = result.replace(
				BSL_FOG_RETURN,
				"\tfloat evmeViaFogDemand = evmeViaAtmosphereAmount(1.0 - sunSkyVisibility, eBS);\n"
						+ "\tfog *= evmeViaAtmosphereTransmission(1.0 - sunSkyVisibility, eBS);\n"
						+ "\tfog = evmeViaTinted(fog, evmeViaFogDemand);\n"
						+ BSL_FOG_RETURN
		);
		result = result.replace(
				BSL_SKY_RETURN,
				"    float evmeViaSkyDemand = evmeViaAtmosphereAmount(1.0 - sunSkyVisibility, eBS);\n"
						+ "    sky *= evmeViaAtmosphereTransmission(1.0 - sunSkyVisibility, eBS);\n"
						+ "    sky = evmeViaTinted(sky, evmeViaSkyDemand);\n"
						+ BSL_SKY_RETURN
		);
		// Both cloud returns use sunVisibility where the fog and sky use sunSkyVisibility, and
		// re-emit their own return.
		result = result.replace(
				BSL_CLOUD_RETURN,
				"cloudColor *= evmeViaAtmosphereTransmission(1.0 - sunVisibility, eBS);\n"
						+ "\tcloudColor = evmeViaTinted(cloudColor, evmeViaAtmosphereAmount(1.0 - sunVisibility, eBS));\n"
						+ "\treturn vec4(cloudColor, cloud);"
		);
		result = result.replace(
				BSL_CLOUD_FADED_RETURN,
				"cloudColor *= evmeViaAtmosphereTransmission(1.0 - sunVisibility, eBS);\n"
						+ "\tcloudColor = evmeViaTinted(cloudColor, evmeViaAtmosphereAmount(1.0 - sunVisibility, eBS));\n"
						+ "\treturn vec4(cloudColor, cloudFaded);"
		);
		// Light shafts and glare get only the transmission factor, with no tint.
		result = result.replace(
				BSL_LIGHT_SHAFT,
				BSL_LIGHT_SHAFT + "\n"
						+ "\ttotalShadow *= evmeViaAtmosphereTransmission(1.0 - sunVisibility, eBS);"
		);
		result = result.replace(
				BSL_GLARE,
				BSL_GLARE + "\n"
						+ "\tvisibility *= evmeViaAtmosphereTransmission(1.0 - sunVisibility, eBS);"
		);
		result = result.replace(
				BSL_DIRECT_CLOUD,
				BSL_DIRECT_CLOUD + "\n"
						+ "\talbedo.rgb *= evmeViaAtmosphereTransmission(1.0 - sunVisibility, eBS);\n"
						+ "\talbedo.rgb = evmeViaTinted(albedo.rgb, evmeViaAtmosphereAmount(1.0 - sunVisibility, eBS));"
		);
		// Raises the exposure divisor toward a floor as atmosphere demand rises.
		result = result.replace(
				BSL_AUTO_EXPOSURE,
				"float evmeViaAutoExposureAmount = evmeViaAtmosphereAmount(1.0 - sunVisibility, eBS);\n"
						+ "\tfloat evmeViaGuardedExposure = mix(tempExposure, max(tempExposure, 0.4375), evmeViaAutoExposureAmount);\n"
						+ "\tcolor /= 2.0 * evmeViaGuardedExposure + 0.125;"
		);

		// Coverage is marked only when at least one anchor was rewritten.
		if (!result.equals(source)) {
			markCoverage(lighting, atmosphere, post);
		}
		return result;
	}

	/**
	 * Mirrors patchBsl, using the pack's nightFactor for night and eyeBrightnessM for sky access.
	 */
	private static String patchComplementary(String source) {
		boolean lighting = source.contains(COMPLEMENTARY_SCENE) || source.contains(COMPLEMENTARY_MINIMUM);
		boolean atmosphere = source.contains(COMPLEMENTARY_SKY_RETURN)
				|| source.contains(COMPLEMENTARY_ATMOSPHERIC_FOG)
				|| source.contains(COMPLEMENTARY_WEATHER_FOG)
				|| source.contains(COMPLEMENTARY_CAVE_FOG)
				|| source.contains(COMPLEMENTARY_REIMAGINED_CLOUD)
				|| source.contains(COMPLEMENTARY_UNBOUND_CLOUD)
				|| source.contains(COMPLEMENTARY_VOLUMETRIC);
		boolean post = source.contains(COMPLEMENTARY_DARK_LIFT);
		if (!lighting && !atmosphere && !post) {
			return source;
		}

		String result = source;
		// Cave darkness is scaled by 1 - lightmapYM, the same sky light value the pack passes to
		// GetMinimumLighting.
		result = result.replace(
				COMPLEMENTARY_SCENE,
				COMPLEMENTARY_SCENE + "\n"
						+ "    float evmeViaSceneDemand = clamp(max(evmeViaEffectiveNight(nightFactor), evmeViaEffectiveCave() * (1.0 - lightmapYM)), 0.0, 1.0);\n"
						+ "    sceneLighting *= evmeViaTransmission(evmeViaSceneDemand, lightmap.x);\n"
						+ "    sceneLighting = evmeViaTinted(sceneLighting, evmeViaSceneDemand);"
		);
		result = result.replace(
				COMPLEMENTARY_MINIMUM,
				COMPLEMENTARY_MINIMUM + "\n"
						+ "    float evmeViaMinimumDemand = clamp(evmeViaEffectiveCave() * (1.0 - lightmapYM), 0.0, 1.0);\n"
						+ "    minLighting *= evmeViaTransmission(evmeViaMinimumDemand, lightmap.x);\n"
						+ "    minLighting = evmeViaTinted(minLighting, evmeViaMinimumDemand);"
		);
		// The return is re-emitted after a blank line, following the three inserted statements.
		result = result.replace(
				COMPLEMENTARY_SKY_RETURN,
				"float evmeViaSkyDemand = evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM);\n"
						+ "        finalSky *= evmeViaAtmosphereTransmission(nightFactor, eyeBrightnessM);\n"
						+ "        finalSky = evmeViaTinted(finalSky, evmeViaSkyDemand);\n"
						+ "\n        return finalSky;"
		);
		result = result.replace(
				COMPLEMENTARY_ATMOSPHERIC_FOG,
				COMPLEMENTARY_ATMOSPHERIC_FOG + "\n"
						+ "            float evmeViaFogDemand = evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM);\n"
						+ "            fogColorM *= evmeViaAtmosphereTransmission(nightFactor, eyeBrightnessM);\n"
						+ "            fogColorM = evmeViaTinted(fogColorM, evmeViaFogDemand);"
		);
		result = result.replace(
				COMPLEMENTARY_WEATHER_FOG,
				COMPLEMENTARY_WEATHER_FOG + "\n"
						+ "            float evmeViaWeatherFogDemand = evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM);\n"
						+ "            atmFogColor *= evmeViaAtmosphereTransmission(nightFactor, eyeBrightnessM);\n"
						+ "            atmFogColor = evmeViaTinted(atmFogColor, evmeViaWeatherFogDemand);"
		);
		// The line is replaced, so caveFogColor itself stays untouched and the mix reads a scaled
		// copy. Sky access 0 makes the amount max(atmosphere, cave) at full strength.
		result = result.replace(
				COMPLEMENTARY_CAVE_FOG,
				"vec3 evmeViaCaveFogColor = caveFogColor * evmeViaAtmosphereTransmission(nightFactor, 0.0);\n"
						+ "        evmeViaCaveFogColor = evmeViaTinted(evmeViaCaveFogColor, evmeViaAtmosphereAmount(nightFactor, 0.0));\n"
						+ "        color = mix(color, vec4(evmeViaCaveFogColor, 0.0), fog);"
		);
		result = result.replace(
				COMPLEMENTARY_REIMAGINED_CLOUD,
				COMPLEMENTARY_REIMAGINED_CLOUD + "\n"
						+ "            colorSample *= evmeViaAtmosphereTransmission(nightFactor, eyeBrightnessM);\n"
						+ "            colorSample = evmeViaTinted(colorSample, evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM));"
		);
		result = result.replace(
				COMPLEMENTARY_UNBOUND_CLOUD,
				COMPLEMENTARY_UNBOUND_CLOUD + "\n"
						+ "            colorSample *= evmeViaAtmosphereTransmission(nightFactor, eyeBrightnessM);\n"
						+ "            colorSample = evmeViaTinted(colorSample, evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM));"
		);
		result = result.replace(
				COMPLEMENTARY_VOLUMETRIC,
				COMPLEMENTARY_VOLUMETRIC + "\n"
						+ "    volumetricLight.rgb *= evmeViaAtmosphereTransmission(nightFactor, eyeBrightnessM);\n"
						+ "    volumetricLight.rgb = evmeViaTinted(volumetricLight.rgb, evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM));"
		);
		// The guard is 1 minus the atmosphere amount, so an amount of 0.25 keeps 75% of the dark
		// lift and an amount of 1 removes it.
		result = result.replace(
				COMPLEMENTARY_DARK_LIFT,
				"float evmeViaDarkLiftGuard = 1.0 - evmeViaAtmosphereAmount(nightFactor, eyeBrightnessM);\n"
						+ "    colorOut = mix(colorOut, smoothColor, darkLift * darkLiftMix * evmeViaDarkLiftGuard * max0(0.55 - abs(1.05 - TM_CONTRAST)) / 0.55);"
		);

		// Coverage follows a real change, as in the other two families.
		if (!result.equals(source)) {
			markCoverage(lighting, atmosphere, post);
		}
		return result;
	}

	/**
	 * OR-assignment only ever sets flags; clearing is left to resetCoverage.
	 */
	private static synchronized void markCoverage(boolean lighting, boolean atmosphere, boolean post) {
		lightingPatched |= lighting;
		atmospherePatched |= atmosphere;
		postPatched |= post;
	}

	/**
	 * Inserts after the end of the #version line, or after the last #extension line when that
	 * comes later, since GLSL needs these directives before ordinary declarations.
	 */
	private static String injectUniforms(String source, Profile profile) {
		Matcher matcher = VERSION_LINE.matcher(source);
		if (!matcher.find()) {
			return source;
		}
		int insertionPoint = matcher.end();
		Matcher extensionMatcher = EXTENSION_LINE.matcher(source);
		while (extensionMatcher.find()) {
			insertionPoint = Math.max(insertionPoint, extensionMatcher.end());
		}

		// Fallbacks are read from the config at patch time and baked into the text as constants,
		// so later config changes do not alter source that is already patched.
		EvmeViaConfig config = EvmeViaConfig.get();
		double fallbackNightBase = DarknessCurve.boostStrength(
				config.darknessLevel * config.nightDarkness,
				config.shaderStrength
		);
		double fallbackCaveBase = DarknessCurve.boostStrength(
				config.darknessLevel * config.caveDarkness,
				config.shaderStrength
		);
		// The atmosphere fallback multiplies shaderStrength by shaderAtmosphereStrength, so
		// atmosphere strength 0.5 halves the strength passed on.
		double fallbackAtmosphereBase = DarknessCurve.boostStrength(
				config.darknessLevel * config.nightDarkness,
				config.shaderStrength * config.shaderAtmosphereStrength
		);
		// Each base value is then passed through ShaderCompensation with the profile and the
		// automatic-compensation setting.
		double fallbackNight = ShaderCompensation.scene(
				fallbackNightBase,
				profile,
				config.automaticShaderCompensation
		);
		double fallbackCave = ShaderCompensation.scene(
				fallbackCaveBase,
				profile,
				config.automaticShaderCompensation
		);
		double fallbackAtmosphere = ShaderCompensation.atmosphere(
				fallbackAtmosphereBase,
				profile,
				config.automaticShaderCompensation
		);
		// With evmeViaBridgeActive at 0, the GLSL value of an unset uniform, every effective
		// value uses its fallback, and the night and atmosphere fallbacks are scaled by the pack's
		// night factor; at 1 the uniforms are used as they are. Block protection 0 gives exponent
		// 2.6 and scale 0.45, so full block light yields 0.45; protection 1 yields 1.0, which
		// cancels demand. Darkness 0.5 gives atmosphere transmission 0.5^1.5 ≈ 0.354, never below
		// the floor. Tint is capped at 0.5, giving at most the multipliers 0.91, 0.98 and 1.10.
		String declarations = "\n"
				+ MARKER + "\n"
				+ "uniform float evmeViaNight;\n"
				+ "uniform float evmeViaCave;\n"
				+ "uniform float evmeViaFloor;\n"
				+ "uniform float evmeViaAtmosphere;\n"
				+ "uniform float evmeViaBlockProtection;\n"
				+ "uniform float evmeViaTint;\n"
				+ "uniform float evmeViaBridgeActive;\n"
				+ "const float evmeViaFallbackNight = " + glsl(fallbackNight) + ";\n"
				+ "const float evmeViaFallbackCave = " + glsl(fallbackCave) + ";\n"
				+ "const float evmeViaFallbackFloor = " + glsl(config.minimumLuminance) + ";\n"
				+ "const float evmeViaFallbackAtmosphere = " + glsl(fallbackAtmosphere) + ";\n"
				+ "const float evmeViaFallbackBlockProtection = " + glsl(config.preserveHighlights) + ";\n"
				+ "const float evmeViaFallbackTint = " + glsl(config.coolNightTint) + ";\n"
				+ "float evmeViaBridgeMix() { return clamp(evmeViaBridgeActive, 0.0, 1.0); }\n"
				+ "float evmeViaEffectiveNight(float packNight) { return mix(evmeViaFallbackNight * clamp(packNight, 0.0, 1.0), evmeViaNight, evmeViaBridgeMix()); }\n"
				+ "float evmeViaEffectiveCave() { return mix(evmeViaFallbackCave, evmeViaCave, clamp(evmeViaBridgeActive, 0.0, 1.0)); }\n"
				+ "float evmeViaEffectiveFloor() { return mix(evmeViaFallbackFloor, evmeViaFloor, evmeViaBridgeMix()); }\n"
				+ "float evmeViaEffectiveAtmosphere(float packNight) { return mix(evmeViaFallbackAtmosphere * clamp(packNight, 0.0, 1.0), evmeViaAtmosphere, evmeViaBridgeMix()); }\n"
				+ "float evmeViaEffectiveBlockProtection() { return mix(evmeViaFallbackBlockProtection, evmeViaBlockProtection, evmeViaBridgeMix()); }\n"
				+ "float evmeViaEffectiveTint() { return mix(evmeViaFallbackTint, evmeViaTint, evmeViaBridgeMix()); }\n"
				+ "float evmeViaProtectedBlock(float blockLight) { float protection = clamp(evmeViaEffectiveBlockProtection(), 0.0, 1.0); float exponent = mix(2.6, 1.2, protection); return pow(clamp(blockLight, 0.0, 1.0), exponent) * mix(0.45, 1.0, protection); }\n"
				+ "float evmeViaTransmission(float demand, float blockLight) { float effectiveDemand = clamp(demand, 0.0, 1.0) * (1.0 - clamp(evmeViaProtectedBlock(blockLight), 0.0, 1.0)); return mix(1.0, evmeViaEffectiveFloor(), effectiveDemand); }\n"
				+ "float evmeViaAtmosphereAmount(float packNight, float skyAccess) { return clamp(max(evmeViaEffectiveAtmosphere(packNight), evmeViaEffectiveCave() * (1.0 - clamp(skyAccess, 0.0, 1.0))), 0.0, 1.0); }\n"
				+ "float evmeViaAtmosphereTransmission(float packNight, float skyAccess) { float darkness = evmeViaAtmosphereAmount(packNight, skyAccess); return max(evmeViaEffectiveFloor(), pow(max(1.0 - darkness, 0.0), 1.5)); }\n"
				// The tint shift scales with demand, so zero demand leaves the colour neutral.
				+ "vec3 evmeViaTinted(vec3 color, float demand) { float tint = clamp(evmeViaEffectiveTint() * clamp(demand, 0.0, 1.0), 0.0, 0.5); return color * vec3(1.0 - tint * 0.18, 1.0 - tint * 0.04, 1.0 + tint * 0.20); }\n";
		// The declarations start with a newline, so they begin on a fresh line after the directive
		// the match ended on.
		return source.substring(0, insertionPoint) + declarations + source.substring(insertionPoint);
	}

	/**
	 * Clamps to 0..1 and prints eight decimals with Locale.ROOT, so a dot is always the separator:
	 * 1.7 gives "1.00000000", -0.2 gives "0.00000000" and 0.125 gives "0.12500000".
	 */
	private static String glsl(double value) {
		return String.format(Locale.ROOT, "%.8f", Math.max(0.0, Math.min(1.0, value)));
	}

	/**
	 * Only compared for equality in this class, never by order.
	 */
	private enum Confidence {
		NONE,
		WEAK,
		STRONG,
		CERTAIN
	}

	private record SourceEvidence(Profile profile, Confidence confidence) {
		/**
		 * Shared result for source with no signals of any family.
		 */
		private static final SourceEvidence NONE = new SourceEvidence(Profile.NONE, Confidence.NONE);
	}
}
