/*
 * Runs an ordered list of artifact resolvers over inventory artifacts and merges what they find
 * back into each artifact. The constructor builds the list from the configuration.
 * resolveInventory walks the artifacts, and for each one resolveAndMergeAll asks every resolver,
 * on a copy of the artifact, for part resolvers grouped by part type. Then, type by type, it
 * clears the old resolved attributes, runs that type's part resolvers until one succeeds, and
 * merges every result into the artifact. Keyword filters and the Resolver Directive attribute
 * decide whether an artifact is touched and whether old attributes are cleared.
 */
package org.meltelin.artifact.resolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.alpine.AlpinePackageResolver;
import org.meltelin.artifact.resolver.cargo.CargoArtifactResolver;
import org.meltelin.artifact.resolver.conda.CondaArtifactResolver;
import org.meltelin.artifact.resolver.deb.DebArtifactResolver;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.ArtifactIndex;
import org.meltelin.artifact.resolver.generic.IndexConfig;
import org.meltelin.artifact.resolver.golang.GolangArtifactResolver;
import org.meltelin.artifact.resolver.manager.execenv.EnvironmentManager;
import org.meltelin.artifact.resolver.maven.MavenArtifactResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartResolver;
import org.meltelin.artifact.resolver.model.ArtifactPartType;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.artifact.resolver.model.ResolvedArtifactPart;
import org.meltelin.artifact.resolver.npm.NpmArtifactResolver;
import org.meltelin.artifact.resolver.pypi.PyPIArtifactResolver;
import org.meltelin.artifact.resolver.rpm.RpmArtifactResolver;
import org.meltelin.artifact.resolver.rubygems.RubyGemArtifactResolver;
import org.meltelin.artifact.resolver.url.UrlArtifactResolver;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

@Slf4j
public class ArtifactResolverManager {

    /**
     * Per-artifact control: equal to skip in any case, the artifact is not resolved; containing
     * clean, or absent, old resolved attributes are cleared before each part type is resolved.
     */
    public static final String KEY_RESOLVER_DIRECTIVE = "Resolver Directive";

    public static final String RESOLVER_DIRECTIVE_SKIP = "skip";

    private static final String RESOLVER_DIRECTIVE_CLEAN = "clean";

    /**
     * The order of this list is the precedence order: part resolvers of one type are grouped in
     * this order, and only the first success per type is accepted.
     */
    private final List<ArtifactResolver> artifactResolverList = new ArrayList<>();

    private final ArtifactResolverConfig artifactResolverConfig;

    private final EnvironmentManager environmentManager;

    public ArtifactResolverManager(@NonNull DownloadLocation downloadLocation, @NonNull WebAccess webAccess,
                                   @NonNull ArtifactResolverConfig resolverConfig) {

        this.artifactResolverConfig = resolverConfig;

        // construct environment manager if enabled and available (otherwise null)
        this.environmentManager = getDownloadEnvironmentManager(resolverConfig);

        // Must run after the environment manager is set, because the list depends on it.
        fillResolverList(downloadLocation, webAccess, resolverConfig);
    }

    /**
     * URL, NPM, PyPI, Cargo and RubyGems are always added; RPM only with an RPM index config;
     * Alpine, Golang and Conda only with an environment manager; Deb with a Deb config even
     * without one; Maven always, last, with an index built from the index config.
     */
    private void fillResolverList(DownloadLocation downloadLocation, WebAccess webAccess,
                                  ArtifactResolverConfig resolverConfig) {
        final IndexConfig indexConfig = artifactResolverConfig.getIndexConfig();

        // NOTE: artifact index is used by the MavenArtifactResolver.
        final ArtifactIndex artifactIndex = new ArtifactIndex(indexConfig);

        // NOTE: make sure to sort the order of resolver types in the list by the actual precedence
        // of their evaluation

        // URL
        artifactResolverList.add(new UrlArtifactResolver(downloadLocation, webAccess));
        
        // NPM
        artifactResolverList.add(new NpmArtifactResolver(downloadLocation, webAccess));

        // PyPI
        artifactResolverList.add(new PyPIArtifactResolver(downloadLocation, webAccess));
        
        // Cargo
        artifactResolverList.add(new CargoArtifactResolver(downloadLocation, webAccess));
        
        // RubyGems
        artifactResolverList.add(new RubyGemArtifactResolver(downloadLocation, webAccess));

        // RPM
        if (artifactResolverConfig.getRpmIndexConfig() != null) {
            artifactResolverList.add(new RpmArtifactResolver(downloadLocation, webAccess, artifactResolverConfig.getRpmIndexConfig()));
        }
        
        if (environmentManager != null) {

            // Alpine
            artifactResolverList.add(new AlpinePackageResolver(downloadLocation, webAccess, environmentManager, resolverConfig));

            // Golang
            artifactResolverList.add(new GolangArtifactResolver(downloadLocation, webAccess, environmentManager, resolverConfig));

            // Conda
            artifactResolverList.add(new CondaArtifactResolver(downloadLocation, webAccess, environmentManager, resolverConfig));

        } else {
            log.debug("Failed to start environment manager. Environment-dependent resolvers not initialized.");
        }

        // DEB
        if (artifactResolverConfig.getDebArtifactResolverConfig() != null) {
            // debian resolver needs environment manager if use environment is set for indices
            if (artifactResolverConfig.getDebArtifactResolverConfig().getDebIndexConfig() != null &&
                    artifactResolverConfig.getDebArtifactResolverConfig().getDebIndexConfig().isUseEnvironment() && environmentManager == null) {
                // Only a warning: the Deb resolver is still added and receives the null
                // environment manager.
                log.warn("Index wants environment manager but environment manager is not available.");
            }

            artifactResolverList.add(new DebArtifactResolver(downloadLocation, webAccess,
                    artifactResolverConfig.getDebArtifactResolverConfig(), environmentManager));
        }

        // MAVEN
        artifactResolverList.add(new MavenArtifactResolver(downloadLocation, webAccess, artifactIndex,
                resolverConfig.getMavenConfig(), environmentManager));
    }

    /**
     * Returns null when the environment config is missing or not enabled, otherwise the result of
     * createIfAvailable; callers treat null as no environment.
     */
    private EnvironmentManager getDownloadEnvironmentManager(ArtifactResolverConfig resolverConfig) {
        if (resolverConfig.getEnvironmentManagerConfig() != null &&
                resolverConfig.getEnvironmentManagerConfig().isEnableEnvironmentManager()) {
            return EnvironmentManager.createIfAvailable(resolverConfig.getEnvironmentManagerConfig());
        }
        return null;
    }

    /**
     * Checks whether the artifact matches any of the configured filter keywords.
     *
     * @param artifact artifact which represents the component
     * @return true, if one of the inspected attributes contains a filtered keyword, otherwise false
     */
    private boolean isFiltered(Artifact artifact) {
        // Checks id, component, group id, version, URL and the PURL attribute in that order and
        // stops at the first match.
        if (matchesFilter(artifact, artifact.getId())) return true;
        if (matchesFilter(artifact, artifact.getComponent())) return true;
        if (matchesFilter(artifact, artifact.getGroupId())) return true;
        if (matchesFilter(artifact, artifact.getVersion())) return true;
        if (matchesFilter(artifact, artifact.getUrl())) return true;
        if (matchesFilter(artifact, artifact.get("PURL"))) return true;
        return false;
    }

    /**
     * Null values never match. The value is lowercased with Locale.US but keywords are used as
     * given, so only lowercase keywords can match: keyword test matches component My-Test-Lib,
     * since my-test-lib contains test, while Test matches nothing. An empty keyword matches every
     * non-null value.
     */
    private boolean matchesFilter(Artifact artifact, String inspectedValue) {
        if (inspectedValue != null) {
            for (String keyword : getFilterKeywords()) {
                if (inspectedValue.toLowerCase(Locale.US).contains(keyword)) {
                    log.info("Artifact [{}] filtered due to keyword [{}].", artifact.deriveQualifier(), keyword);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing filter config or keyword list means no keywords, so nothing is filtered.
     */
    private List<String> getFilterKeywords() {
        final FilterConfig filterConfig = artifactResolverConfig.getFilterConfig();
        if (filterConfig == null) {
            return Collections.emptyList();
        } else {
            if (filterConfig.getKeywords() == null) {
                return Collections.emptyList();
            } else {
                return filterConfig.getKeywords();
            }
        }
    }

    /**
     * Resolves the parts associated with the provided artifact and merges the results into it.
     *
     * @param artifact Artifact instance for which the parts are to be resolved.
     */
    public void resolveAndMergeAll(@NonNull Artifact artifact) {

        // A filtered artifact is left unchanged: nothing is cleared, resolved or merged.
        if (isFiltered(artifact)) {
            return;
        }

        // collect; determine dependencies
        @NonNull final SortedMap<@NonNull ArtifactPartType, @NonNull List<ArtifactPartResolver>> collectedResolvers = collectPartResolvers(artifact);

        // resolve and populate attributes step by step; mutate the input artifact

        // 1. descriptor
        clearResolverAttributes(artifact, ArtifactPartType.DESCRIPTOR);
        // Fixed order: descriptor, binary artifact, source artifact, source archive, each cleared
        // just before its own resolvers merge. remove takes the type out of the map so the loop
        // below sees only unhandled types; for a type without resolvers it yields null, the
        // attributes are still cleared and resolveAndMerge returns early.
        resolveAndMerge(artifact, collectedResolvers.remove(ArtifactPartType.DESCRIPTOR));

        // 2. binary artifact
        clearResolverAttributes(artifact, ArtifactPartType.BINARY_ARTIFACT);
        resolveAndMerge(artifact, collectedResolvers.remove(ArtifactPartType.BINARY_ARTIFACT));

        // 3. source artifact
        clearResolverAttributes(artifact, ArtifactPartType.SOURCE_ARTIFACT);
        resolveAndMerge(artifact, collectedResolvers.remove(ArtifactPartType.SOURCE_ARTIFACT));

        // 4. source archive
        clearResolverAttributes(artifact, ArtifactPartType.SOURCE_ARCHIVE);
        resolveAndMerge(artifact, collectedResolvers.remove(ArtifactPartType.SOURCE_ARCHIVE));

        // 5. any remaining / custom part types
        for (ArtifactPartType partType : new ArrayList<>(collectedResolvers.keySet())) {
            // The loop runs over a copy of the key set because remove changes the map inside it;
            // remaining types come in the map's sorted key order.
            clearResolverAttributes(artifact, partType);
            resolveAndMerge(artifact, collectedResolvers.remove(partType));
        }
    }

    protected void resolveAndMerge(@NonNull Artifact artifact, List<ArtifactPartResolver> partResolvers) {
        log.trace("Running resolve and merge step for current state [{}].", artifact);

        // Null means no resolver offered a part resolver for this type.
        if (partResolvers == null) {
            // no part resolvers collected for the type
            log.debug("Part resolvers null. Returning early for artifact [{}].", artifact);
            return;
        }

        @NonNull final List<@NonNull ResolvedArtifactPart> resolvedArtifactParts = runPartResolvers(partResolvers);

        // Every collected result is merged, the failed attempts before the success as well, so
        // their errors reach the artifact.
        merge(artifact, resolvedArtifactParts);
    }

    /**
     * One artifact's failure does not stop the loop: any exception is logged, its message is
     * appended to Errors with a newline separator, and the next artifact is processed.
     */
    public void resolveInventory(Inventory inventory) {
        for (Artifact artifact : inventory.getArtifacts()) {
            final String resolverDirective = artifact.get(KEY_RESOLVER_DIRECTIVE);
            // equalsIgnoreCase is false for null, so an artifact without a directive is resolved;
            // only the whole word skip skips it, unlike the substring test used for clean.
            if (RESOLVER_DIRECTIVE_SKIP.equalsIgnoreCase(resolverDirective)) {
                // skipping artifact
                continue;
            }

            try {
                resolveAndMergeAll(artifact);
            } catch (Exception e) {
                final String message = String.format("Unable to resolve artifact [%s]", artifact.createStringRepresentation());
                log.warn(message + ".", e);
                artifact.append("Errors", message, "\n");
            }
        }
    }

    @NonNull
    private SortedMap<@NonNull ArtifactPartType, @NonNull List<@NonNull ArtifactPartResolver>> collectPartResolvers(@NonNull Artifact inputArtifact) {

        // copy initial artifact to avoid mutation on side of resolvers
        final Artifact clonedArtifact = new Artifact(inputArtifact);

        // Old resolved attributes of the four fixed part types are removed from the copy, per the
        // directive, so resolvers decide without them; the input keeps them until each type's turn
        // in resolveAndMergeAll.
        clearResolverAttributes(clonedArtifact);

        // return empty map and roll out from the rest of processing
        if (isFiltered(clonedArtifact)) {
            return Collections.emptySortedMap();
        }

        // Part types stay sorted; each type's list keeps the order of artifactResolverList, which
        // is the precedence order.
        final SortedMap<ArtifactPartType, List<ArtifactPartResolver>> resolvers = new TreeMap<>();

        // collect resolvers from the resolver list
        artifactResolverList.forEach(artifactResolver ->
                artifactResolver.collectResolvers(clonedArtifact).getArtifactPartResolvers().forEach(
                        artifactPartResolver -> resolvers
                                .computeIfAbsent(artifactPartResolver.getArtifactPartType(), (x) -> new ArrayList<>())
                                .add(artifactPartResolver)));

        // Errors the resolvers appended to the copy (a malformed PURL) are handed on to the input
        // artifact, each distinct message once; the copy began with the input's own Errors.
        final int inputErrorsLength = inputArtifact.get(Artifact.Attribute.ERRORS.getKey(), "").length();
        // Example: input Errors a (length 1), copy Errors a, bad purl, bad purl joined by
        // newlines; substring from 1 leaves a leading newline, split yields an empty entry and two
        // bad purl entries, the LinkedHashSet keeps one bad purl, the blank filter drops the empty
        // entry, and one line is appended.
        new LinkedHashSet<>(Arrays.asList(clonedArtifact.get(Artifact.Attribute.ERRORS.getKey(), "")
                .substring(inputErrorsLength).split("\n"))).stream()
                .filter(StringUtils::isNotBlank)
                .forEach(error -> inputArtifact.append(Artifact.Attribute.ERRORS, error, "\n"));

        return resolvers;
    }

    @NonNull
    private List<@NonNull ResolvedArtifactPart> runPartResolvers(@NonNull List<ArtifactPartResolver> partResolvers) {
        // run resolvers and capture results
        final List<ResolvedArtifactPart> resolvedArtifactParts = new ArrayList<>();
        // Runs in list order and stops after the first success; the returned list holds failures
        // in order, ending with at most one success.
        for (ArtifactPartResolver partResolver : partResolvers) {
            // run the resolver
            @NonNull final ResolvedArtifactPart resolvedArtifactPart = partResolver.run();

            // A result of another part type breaks the grouping invariant; the exception aborts
            // this artifact and, under resolveInventory, is caught there and recorded in Errors.
            if (resolvedArtifactPart.getArtifactPartType() != partResolver.getArtifactPartType()) {
                log.warn("Part resolver [{}] and resolved part [{}] have differing types. Should never happen.", partResolver, resolvedArtifactPart);
                throw new IllegalStateException("Should never happen: part resolver and its resolved part produce different part types.");
            }

            resolvedArtifactParts.add(resolvedArtifactPart);

            if (resolvedArtifactPart.isSuccess()) {
                // only accept first success from the list of resolvers
                log.trace("Breaking resolver loop after success [{}] returning enrichment [{}] for artifact [{}].",
                        resolvedArtifactPart, resolvedArtifactPart.getEnrichments(), partResolver.getArtifact());
                break;
            }
        }
        return resolvedArtifactParts;
    }

    private void merge(@NonNull Artifact artifact, @NonNull List<@NonNull ResolvedArtifactPart> resolvedArtifactParts) {

        for (@NonNull ResolvedArtifactPart resolvedArtifactPart : resolvedArtifactParts) {
            merge(artifact, resolvedArtifactPart);
        }
    }

    private void merge(@NonNull Artifact artifact, @NonNull ResolvedArtifactPart resolvedArtifactPart) {
        final Artifact enrichmentsArtifact = resolvedArtifactPart.getEnrichments().asArtifact();

        // Errors inside enrichments are only warned about and still merged; resolver errors belong
        // in getError, which is appended below with its part type.
        if (enrichmentsArtifact.getAttributes().contains("Errors")) {
            log.warn("Enrichments have 'Errors' field. Add errors to ResolverResult / ResolvedArtifactPart instead. " +
                    "([{}], [{}], [{}])", artifact, resolvedArtifactPart, resolvedArtifactPart.getEnrichments());
        }

        // merge enrichments to the original input
        artifact.merge(enrichmentsArtifact);


        // add resolver error to artifact
        final String errorFromResolvedPart = resolvedArtifactPart.getError();

        // Blank errors are skipped; with prefix P and error not found, the line appended to Errors
        // is (P:) not found.
        if (StringUtils.isNotBlank(errorFromResolvedPart)) {
            log.trace("Appending errors [{}] to artifact [{}].", errorFromResolvedPart, artifact);
            artifact.append(Artifact.Attribute.ERRORS, "(" + resolvedArtifactPart.getArtifactPartType().getAttributePrefix()
                    + ":) " + errorFromResolvedPart, "\n");
        }
    }

    /**
     * Only the four fixed part types are cleared; attributes of other part types stay.
     */
    private void clearResolverAttributes(Artifact artifact) {

        // remove only the attributes added by operations

        clearResolverAttributes(artifact, ArtifactPartType.BINARY_ARTIFACT);
        clearResolverAttributes(artifact, ArtifactPartType.SOURCE_ARTIFACT);
        clearResolverAttributes(artifact, ArtifactPartType.SOURCE_ARCHIVE);
        clearResolverAttributes(artifact, ArtifactPartType.DESCRIPTOR);
    }

    private void clearResolverAttributes(Artifact artifact, ArtifactPartType partType) {
        // Without a directive the default clean applies; the test is a case-sensitive substring
        // match, so any value lacking clean keeps everything.
        final String resolverDirective = artifact.get(KEY_RESOLVER_DIRECTIVE, RESOLVER_DIRECTIVE_CLEAN);
        if (resolverDirective.contains(RESOLVER_DIRECTIVE_CLEAN)) {
            // Iterates over a copy of the names so values can be set to null in the loop; with
            // prefix P, P - X is cleared, P - URL is kept, and other prefixes are untouched.
            for (String attribute : new HashSet<>(artifact.getAttributes())) {
                if (!attribute.endsWith(" - URL")
                        && attribute.startsWith(partType.getAttributePrefix() + " - ")) {
                    artifact.set(attribute, null);
                }
            }
        }
    }

    /**
     * True when an environment manager was created, which is also exactly when the Alpine, Golang
     * and Conda resolvers are in the list.
     */
    boolean isEnvironmentEnabled() {
        return environmentManager != null;
    }

}
