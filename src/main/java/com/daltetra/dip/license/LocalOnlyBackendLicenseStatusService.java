package com.daltetra.dip.license;

/** Licence status of a node that checks its licence locally. The API node holds none (see LambdaContext.isDemoMode). */
public class LocalOnlyBackendLicenseStatusService {
}
