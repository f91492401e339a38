package backend

// placeholder: the paths of issue 3 are registered here
fun BackendServer.tenantRoutes() {
}
