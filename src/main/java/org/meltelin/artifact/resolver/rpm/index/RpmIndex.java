package org.meltelin.artifact.resolver.rpm.index;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

/**
 * Index of the yum/dnf repositories named in the {@link RpmIndexConfig}. On first use each repository's
 * {@code repodata/repomd.xml} is read, then the primary data it points to (plain or gzipped); each package
 * gives name, version, release, arch and its URL, the repository base URL joined with the location href.
 * A repository that cannot be read is logged and left out.
 */
@Slf4j
public class RpmIndex {

    private final RpmIndexConfig rpmIndexConfig;

    private final Map<String, Set<RpmIndexPackageData>> nameToPackageData = new HashMap<>();

    private final Map<RpmIndexPackageData, Set<String>> packageDataToUrls = new HashMap<>();

    private boolean loaded = false;

    public RpmIndex(RpmIndexConfig rpmIndexConfig) {
        this.rpmIndexConfig = rpmIndexConfig;
    }

    /**
     * All packages of the given name, in repository order; empty when there is none.
     */
    public synchronized Set<RpmIndexPackageData> queryPackageData(String name) {
        load();
        return nameToPackageData.getOrDefault(name, Collections.emptySet());
    }

    /**
     * The URLs of the package in the repositories holding it; empty when there is none.
     */
    public synchronized Set<String> getRpmUrl(RpmIndexPackageData packageData) {
        load();
        return packageDataToUrls.getOrDefault(packageData, Collections.emptySet());
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (rpmIndexConfig == null || rpmIndexConfig.getRepositoryBaseUrls() == null) {
            return;
        }
        for (String baseUrl : rpmIndexConfig.getRepositoryBaseUrls()) {
            try {
                readRepository(baseUrl);
            } catch (IOException | XMLStreamException | IllegalArgumentException e) {
                log.warn("Failed to read rpm repository index of [{}]: [{}].", baseUrl, e.toString());
            }
        }
    }

    private void readRepository(String baseUrl) throws IOException, XMLStreamException {
        final String primaryHref;
        try (InputStream in = open(join(baseUrl, "repodata/repomd.xml"))) {
            primaryHref = readPrimaryHref(in);
        }
        if (primaryHref == null) {
            log.warn("No primary data listed in repomd.xml of [{}].", baseUrl);
            return;
        }
        log.debug("Reading primary data [{}] of rpm repository [{}].", primaryHref, baseUrl);
        try (InputStream in = primaryHref.endsWith(".gz")
                ? new GZIPInputStream(open(join(baseUrl, primaryHref)))
                : open(join(baseUrl, primaryHref))) {
            readPrimary(in, baseUrl);
        }
    }

    /**
     * The location href of the {@code <data type="primary">} entry in repomd.xml, null if there is none.
     */
    private static String readPrimaryHref(InputStream in) throws XMLStreamException {
        final XMLStreamReader reader = createReader(in);
        int depth = 0;
        boolean inPrimary = false;
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                if (depth == 2 && "data".equals(reader.getLocalName())) {
                    inPrimary = "primary".equals(reader.getAttributeValue(null, "type"));
                } else if (inPrimary && depth == 3 && "location".equals(reader.getLocalName())) {
                    return reader.getAttributeValue(null, "href");
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        return null;
    }

    /**
     * Reads the direct children name, arch, version and location of each {@code <package>}.
     */
    private void readPrimary(InputStream in, String baseUrl) throws XMLStreamException {
        final XMLStreamReader reader = createReader(in);
        int depth = 0;
        String name = null, arch = null, version = null, release = null, href = null;
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                final String element = reader.getLocalName();
                if (depth == 2 && "package".equals(element)) {
                    name = arch = version = release = href = null;
                } else if (depth == 3) {
                    if ("name".equals(element) || "arch".equals(element)) {
                        // getElementText stops on the end tag, which next() then skips
                        final String text = reader.getElementText().trim();
                        depth--;
                        if ("name".equals(element)) {
                            name = text;
                        } else {
                            arch = text;
                        }
                    } else if ("version".equals(element)) {
                        version = reader.getAttributeValue(null, "ver");
                        release = reader.getAttributeValue(null, "rel");
                    } else if ("location".equals(element)) {
                        href = reader.getAttributeValue(null, "href");
                    }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (depth == 2 && "package".equals(reader.getLocalName()) && name != null && href != null) {
                    final RpmIndexPackageData packageData = new RpmIndexPackageData(name, version, release, arch);
                    nameToPackageData.computeIfAbsent(name, n -> new LinkedHashSet<>()).add(packageData);
                    packageDataToUrls.computeIfAbsent(packageData, p -> new LinkedHashSet<>()).add(join(baseUrl, href));
                }
                depth--;
            }
        }
    }

    private static XMLStreamReader createReader(InputStream in) throws XMLStreamException {
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(in);
    }

    private static InputStream open(String url) throws IOException {
        return URI.create(url).toURL().openStream();
    }

    private static String join(String baseUrl, String href) {
        return baseUrl.endsWith("/") ? baseUrl + href : baseUrl + "/" + href;
    }
}
