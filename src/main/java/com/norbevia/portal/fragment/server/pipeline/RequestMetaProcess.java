package com.norbevia.portal.fragment.server.pipeline;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Info;
import com.norbevia.portal.schemas.fragments.Meta;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Pipeline stage that requests the meta-only form of the target fragment and
 * stores its meta and info sections on the current fragment.
 */
public class RequestMetaProcess extends Stage {
    /**
     * Copy of the constructor's logger cloned for this class, or null when none was passed; every
     * use below checks for null first.
     */
    private ServiceLogger logger;

    public RequestMetaProcess(ServiceLogger logger) {
        super(logger);
        this.logger = (logger != null) ? logger.cloneForClass(RequestMetaProcess.class) : null;
    }

    @Override
    public void executeImpl(StageContext context) throws PipelineException {
        Parameters controller = context.getControllerParams();
        if (controller != null) {
            // 1.
            String target;
            target = controller.getValue("frag-target");

            // built params
            Parameters params;
            // Every request asks for frag-directive=meta-only; frag-debug=src is added only when
            // the target has no scheme.
            params = new Parameters();
            // default
            params.add("frag-directive", "meta-only");

            // test this target, is it a RUI/content service or UNC,
            // or proprietary.
            if (target.indexOf("://") == -1) {
                String application = controller.getValue("frag-application");
                // automatically transform to direct selection semantics
                target = "bus://" + application + target;
                params.add("frag-debug", "src");
            }

            // 2. if this fragment can load, process.
            Fragment fragment;
            try {
                // With no current fragment the target stream is never opened, and the stage ends
                // without output.
                fragment = context.getFragment();
                if (fragment != null) {

                    // 3. get the fragmentProducer's stream, and process.
                    InputStream in = context.getEnv().getTargetStream(target, params);

                    XMLStreamReader xsr = null;
                    try {
                    xsr = XMLStreamFactory.createXMLStreamReader(in);
                    int event;
                    Meta meta = null;
                    Info info = null;
                    // Only start tags named meta or info are acted on, at any depth; a later
                    // repeat of either replaces the value already set on the fragment.
                    while (xsr.hasNext()) {
                        event = xsr.next();
                        if (event == XMLStreamConstants.START_ELEMENT) {
                            String localName = xsr.getLocalName();
                            if ("meta".equals(localName) == true) {
                                meta = new Meta();
                                meta.read(xsr);

                                // 3. save it
                                fragment.setMeta(meta);
                            }
                            else if ("info".equals(localName) == true) {
                                info = new Info();
                                info.read(xsr);
                                // 3. save it
                                fragment.setInfo(info);
                            }
                        }
                        // Once both sections have been read, parsing stops and the rest of the
                        // stream is left unread before closing.
                        if (info != null && meta != null) {
                            break;
                        }
                    }
                    }
                    finally {
                        // The reader is closed before the underlying stream. Close failures are
                        // swallowed so they cannot replace an exception thrown by the parse.
                        if (xsr != null) {
                            try {
                                xsr.close();
                            }
                            catch (XMLStreamException closeEx) {
                                // ignored, the stream below is still closed
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (IOException closeEx) {
                                // ignored, nothing more to read
                            }
                        }
                    }
                }
            }
            catch (DashboardException ex) {
                // Both checked failure kinds are logged at error level when a logger exists and
                // are wrapped with distinct messages; runtime exceptions pass through unwrapped.
                if (logger != null && logger.isErrorEnabled()) {
                    logger.error("execute failure", ex);
                }
                throw new PipelineException("error while requesting fragment stream", ex);
            }
            catch (XMLStreamException ex) {
                if (logger != null && logger.isErrorEnabled()) {
                    logger.error("execute failure", ex);
                }
                throw new PipelineException("error while reading/writing stream", ex);
            }
        }
    }

    /**
     * Returns true unconditionally; all per-request data stays in locals and the context.
     */
    @Override
    public boolean canShare() {
        return true;
    }
}
