package backend

// placeholder: the paths of issue 7 are registered here
fun BackendServer.shopRoutes() {
}
