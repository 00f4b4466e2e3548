/*
 * Tests two Keycloak OIDC protocol mappers against a mocked request, without a running server. The
 * API account mapper is checked to copy the first X-API-ACCOUNT header value into a claim, or to
 * add nothing when the header is absent. The origin mapper is checked to turn that account into an
 * origin claim when both run in priority order. A last test confirms both are discoverable through
 * ServiceLoader.
 */
package ar.com.valteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.IDToken;

class MappersTest {

  private static KeycloakSession requestWith(String... accounts) {
    KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    // Deep stubs let the whole call chain be stubbed in one statement. With no arguments the
    // header yields an empty list, which models a request without the header.
    when(session.getContext().getRequestHeaders().getRequestHeader("X-API-ACCOUNT")).thenReturn(List.of(accounts));
    return session;
  }

  private static ProtocolMapperModel model(String claim) {
    ProtocolMapperModel model = new ProtocolMapperModel();
    // Sets the claim name and switches the claim on for access, ID and userinfo tokens, so any of
    // the three transform methods can be exercised.
    model.setConfig(Map.of("claim.name", claim, "access.token.claim", "true", "id.token.claim", "true", "userinfo.token.claim", "true"));
    return model;
  }

  @Test
  void apiAccountMapperCopiesFirstHeaderValueIntoClaim() {
    AccessToken token = new ApiAccountMapper().transformAccessToken(new AccessToken(), model("apiAccount"), requestWith("portal-interno", "other"), null, null);
    assertEquals("portal-interno", token.getOtherClaims().get("apiAccount"));
  }

  @Test
  void apiAccountMapperAddsNoClaimWithoutHeader() {
    IDToken token = new ApiAccountMapper().transformIDToken(new IDToken(), model("apiAccount"), requestWith(), null, null);
    assertFalse(token.getOtherClaims().containsKey("apiAccount"));
  }

  @ParameterizedTest
  @CsvSource({"portal-productor,policycenter", "portal-interno,LSegEmployee", "other,keycloack", ",keycloack"})
  void originMapperRunsAfterApiAccountMapperAndMapsAccount(String account, String origin) {
    KeycloakSession session = account == null ? requestWith() : requestWith(account);
    AccessToken token = new AccessToken();
    // Sorting by ascending getPriority fixes the order the mappers are applied in, whatever order
    // the list literal uses.
    List<AbstractOIDCProtocolMapper> byPriority = List.of(new OriginMapper(), new ApiAccountMapper()).stream()
        .sorted(Comparator.comparingInt(AbstractOIDCProtocolMapper::getPriority)).collect(Collectors.toList());
    for (AbstractOIDCProtocolMapper mapper : byPriority) {
      token = mapper.transformUserInfoToken(token, model(mapper instanceof OriginMapper ? "origin" : "apiAccount"), session, null, null);
    }
    assertEquals(origin, token.getOtherClaims().get("origin"));
  }

  @Test
  void bothMappersAreRegisteredAsProtocolMappers() {
    // Provider::type reads the registered classes without instantiating them.
    List<Class<?>> types = ServiceLoader.load(ProtocolMapper.class).stream().map(ServiceLoader.Provider::type).collect(Collectors.toList());
    assertTrue(types.contains(ApiAccountMapper.class) && types.contains(OriginMapper.class), types.toString());
  }
}
